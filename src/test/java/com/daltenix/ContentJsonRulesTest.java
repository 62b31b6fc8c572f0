/*
 * Checks the static JSON readers in UtilsTrackingContent that turn a content's placement fields
 * into values. It covers the defaults for absent fields, parsed arrays for present ones, the
 * lookup of wrap-mode names, and rejection of wrong element counts or types. Every rejection must
 * surface as a CraftARSDKException with error code 0.
 */
package com.daltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.opengl.Matrix;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The placement rules of content JSON (UtilsTrackingContent).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJsonRulesTest {

	/**
	 * With an empty object, wrap mode reads as 0, scale as the unit triple and translation as the
	 * origin, while both rotation readers give null. A null Euler triple becomes the 4x4 identity
	 * that Matrix.setIdentityM builds, so an absent rotation means no rotation.
	 */
	@Test
	public void missingFieldsGiveTheDefaults() throws Exception {
		JSONObject empty = new JSONObject();
		assertEquals(0, UtilsTrackingContent.wrapModeFromJSON(empty));
		assertArrayEquals(new float[] {1, 1, 1}, UtilsTrackingContent.scaleFromJSON(empty), 0);
		assertArrayEquals(new float[] {0, 0, 0}, UtilsTrackingContent.translationFromJSON(empty), 0);
		assertNull(UtilsTrackingContent.rotationMatrixFromJSON(empty));
		assertNull(UtilsTrackingContent.rotationEulerFromJSON(empty));
		float[] identity = new float[16];
		Matrix.setIdentityM(identity, 0);
		assertArrayEquals(identity, UtilsTrackingContent.rotationMatrixFromRotationEuler(null), 0);
	}

	/**
	 * The matrix here is column-major, so element 1 is row 1 of column 0 and element 4 is row 0 of
	 * column 1. For Euler [0,0,90] these come out as sin 90 = 1 and -sin 90 = -1. That shows the
	 * angles are read in degrees and the third angle turns about z.
	 */
	@Test
	public void valuesAreReadAndEulerAnglesBecomeAMatrix() throws Exception {
		JSONObject json = new JSONObject("{\"scale\":[2,3,4],\"translation\":[1.5,0,-1],"
				+ "\"rotation_euler\":[0,0,90],\"rotation_matrix\":[1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1]}");
		assertArrayEquals(new float[] {2, 3, 4}, UtilsTrackingContent.scaleFromJSON(json), 0);
		assertArrayEquals(new float[] {1.5f, 0, -1}, UtilsTrackingContent.translationFromJSON(json), 0);
		// The rotation_matrix reader is checked for its length of 16 only.
		assertEquals(16, UtilsTrackingContent.rotationMatrixFromJSON(json).length);
		float[] rotation = UtilsTrackingContent.rotationMatrixFromRotationEuler(
				UtilsTrackingContent.rotationEulerFromJSON(json));
		assertEquals(1, rotation[1], 1e-6);
		assertEquals(-1, rotation[4], 1e-6);
	}

	@Test
	public void wrapModeNames() throws Exception {
		// Names map to 1, 2 and 3 in array order.
		String[] names = {"scale_fill", "aspect_fit", "aspect_fill"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(i + 1, UtilsTrackingContent.wrapModeFromJSON(new JSONObject().put("wrap_mode", names[i])));
		}
		// Matching is case-sensitive, so a capitalised name is rejected like an unknown one.
		expectRejected("{\"wrap_mode\":\"Scale_Fill\"}");
	}

	/**
	 * Each case has exactly one bad field. Scale, translation and rotation_euler need three
	 * numbers and rotation_matrix needs sixteen. A string, null or object element is rejected just
	 * as a short or long array is.
	 */
	@Test
	public void wrongCountsAndTypesAreRejected() {
		expectRejected("{\"scale\":[1,1]}");
		expectRejected("{\"scale\":[1,\"big\",1]}");
		expectRejected("{\"translation\":[1,1,1,1]}");
		expectRejected("{\"translation\":[1,null,1]}");
		expectRejected("{\"rotation_matrix\":[1,0,0,1]}");
		expectRejected("{\"rotation_matrix\":[1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,\"x\"]}");
		expectRejected("{\"rotation_euler\":[90,0]}");
		expectRejected("{\"rotation_euler\":[90,0,{}]}");
	}

	/**
	 * Runs every reader over the object, so whichever field is bad gets read, and reaching fail
	 * means no reader threw. A JSONException, from building the object or from a reader, fails the
	 * test, because a rejection must come as CraftARSDKException with code 0.
	 */
	private static void expectRejected(String json) {
		try {
			JSONObject o = new JSONObject(json);
			UtilsTrackingContent.wrapModeFromJSON(o);
			UtilsTrackingContent.scaleFromJSON(o);
			UtilsTrackingContent.translationFromJSON(o);
			UtilsTrackingContent.rotationMatrixFromJSON(o);
			UtilsTrackingContent.rotationEulerFromJSON(o);
			fail("accepted " + json);
		} catch (CraftARSDKException e) {
			assertEquals(0, e.getErrorCode());
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}
}
