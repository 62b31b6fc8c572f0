/*
 * Parses one native tracking result for one reference id into frame size, a 4x4 rotation R and a
 * translation t. Both are adjusted for the angle between the current interface rotation and the
 * default video frame rotation. The byte layout is read in native byte order: four ints, two
 * chars, eight corner floats, nine rotation floats and three translation floats, 100 bytes in all,
 * and a shorter array throws BufferUnderflowException. Only width, height, R and t come from the
 * bytes; the corner, count and flag fields keep the -1 and 0 defaults set by the id-only
 * constructor.
 */
package com.daltenix;

import android.renderscript.Matrix4f;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class TrackingResult {

    int id;
    int width;
    int height;
    int matches_count;
    byte tracked;
    byte detected;
    float BLy;
    float BLx;
    float BRy;
    float BRx;
    float TRy;
    float TRx;
    float TLy;
    float TLx;
    float[] matched_obj_xy;
    float[] matched_img_xy;
    float[] t;
    float[] R;
    float[] H;

    byte[] mResultBytes;

    /**
     * Sets every field to a -1, 0 or null marker so that fields the parser skips stay recognisable
     * as unset.
     */
    TrackingResult(int id){
        this.id=id;
        this.height=-1;
        this.width=-1;
        this.matches_count=-1;
        this.tracked=0;
        this.detected=0;
        this.BLy=-1;
        this.BLx=-1;
        this.BRy=-1;
        this.BRx=-1;
        this.TRy=-1;
        this.TRx=-1;
        this.TLy=-1;
        this.TLx=-1;
        this.matched_obj_xy=null;
        this.matched_img_xy=null;
        this.t=null;
        this.R=null;
        this.H=null;
    }

    public TrackingResult(int id, byte[] resultBytes) {
        this(id);
        ByteBuffer bytesBuffer = ByteBuffer.wrap(resultBytes)
                .order(ByteOrder.nativeOrder());

        // Skip the leading int, read the frame size, then skip the
        // remaining header fields and the eight corner coordinates
        bytesBuffer.getInt();
        this.width = bytesBuffer.getInt();
        this.height = bytesBuffer.getInt();
        bytesBuffer.getInt();
        bytesBuffer.getChar();
        bytesBuffer.getChar();

        for(int i=0; i<8; i++)
            bytesBuffer.getFloat();

        int defaultFrameRotation = CraftARSDK.getDefaultVideoFrameRotation();
        int frameRotation = 0;

        // An interface rotation outside the four Surface constants leaves frameRotation at 0.
        switch(CraftARSDK.mInterfaceRotation)
        {
            case Surface.ROTATION_0:
                frameRotation = 0;
                break;
            case Surface.ROTATION_90:
                frameRotation = 90;
                break;
            case Surface.ROTATION_180:
                frameRotation = 180;
                break;
            case Surface.ROTATION_270:
                frameRotation = 270;
                break;
        }

        // Wrapped to 0..359. Example: default rotation 90 with interface 270 gives 270. Default 0
        // with interface 270 gives 0, and default 270 with interface 0 gives 180. Only a default
        // rotation that is not a multiple of 90 takes the default branches.
        frameRotation = (frameRotation + 90 - defaultFrameRotation + 360) % 360;

        float[] rVector = new float[9];
        for(int i=0; i<9; i++)
            rVector[i] = bytesBuffer.getFloat();

        this.R = new float[9];
        // The nine floats are laid into a 4x4 homogeneous matrix before being rotated about the z
        // axis.
        Matrix4f matRot = new Matrix4f(this.getHomogeneousMatrix(rVector));

        float rot_00, rot_01, rot_10, rot_11;

        // The rot_ values form the 2x2 in-plane rotation matching each case; they are used later
        // to rotate the x and y of the translation.
        switch(frameRotation){

            case 0:
                matRot.rotate(270, 0, 0, 1);
                rot_00=0.0f; rot_01=-1.0f;
                rot_10=1.0f; rot_11=0.0f;
                break;
            case 90:
                // A zero-degree rotate leaves the matrix unchanged for the 90 case.
                matRot.rotate(0, 1, 0, 0);
                rot_00=1.0f; rot_01= 0.0f;
                rot_10=0.0f; rot_11=1.0f;
                break;
            case 180:
                matRot.rotate(90, 0, 0, 1);
                rot_00=0.0f; rot_01=1.0f;
                rot_10=-1.0f; rot_11=0.0f;
                break;
            case 270:
                matRot.rotate(180, 0, 0, 1);
                rot_00=-1.0f; rot_01=0.0f;
                rot_10=0.0f; rot_11=-1.0f;
                break;
            default:
                rot_00=1.0f; rot_01=0.0f;
                rot_10=0.0f; rot_11=1.0f;
        }

        // R ends up as the 16-entry matrix array, not the nine-entry one allocated above.
        this.R = matRot.getArray();

        float[] tVector = new float[3];
        this.t = new float[3];
        for(int i=0; i<3; i++)
            tVector[i] = bytesBuffer.getFloat();

        // Example with a raw translation of (2, 3, 5): case 90 keeps (2, 3, 5), case 180 gives (3,
        // -2, 5), case 270 gives (-2, -3, 5), and case 0 gives (-3, 2, 5). The default branch with
        // the identity rot_ values gives (-2, -3, 5).
        switch(frameRotation){

            case 90:
                CLog.d("ROTATION_90");
                this.t[0] = tVector[0];
                this.t[1] = tVector[1];
                this.t[2] = tVector[2];

                break;

            case 180:
                CLog.d("ROTATION_180");
                this.t[0] = -1 * (tVector[0]*rot_00 + tVector[1]*rot_10);
                this.t[1] = -1 * (tVector[0]*rot_01 + tVector[1]*rot_11);
                this.t[2] = tVector[2];
                break;
            case 270:
                CLog.d("ROTATION_270");
                this.t[0] = -1 * tVector[0];
                this.t[1] = -1 * tVector[1];
                this.t[2] = tVector[2];
                break;
            default:
                CLog.d("ROTATION_0");
                this.t[0] = -1 * (tVector[0]*rot_00 + tVector[1]*rot_10);
                this.t[1] = -1 * (tVector[0]*rot_01 + tVector[1]*rot_11);
                this.t[2] = tVector[2];
        }

        // The raw bytes are kept as given, not copied.
        mResultBytes = resultBytes;
    }

    /**
     * Copies the three rows of the 3x3 into the first three slots of each four-wide row, pads them
     * with zeros, and ends with a 1 in the last slot.
     */
    private float[] getHomogeneousMatrix(float[] mat3x3)
    {
        float hMat[] = new float[16];

        hMat[0] = mat3x3[0];
        hMat[1] = mat3x3[1];
        hMat[2] = mat3x3[2];
        hMat[3] = 0;

        hMat[4] = mat3x3[3];
        hMat[5] = mat3x3[4];
        hMat[6] = mat3x3[5];
        hMat[7] = 0;

        hMat[8] = mat3x3[6];
        hMat[9] = mat3x3[7];
        hMat[10] = mat3x3[8];
        hMat[11] = 0;

        hMat[12] = 0;
        hMat[13] = 0;
        hMat[14] = 0;
        hMat[15] = 1;

        return hMat;
    }
}
