/*
 * Builds items through DalteNixCollection.getItem with a DalteNixItemARFactory and checks where
 * the tracking data comes from. A named collection reads a .ctf file named after the item uuid
 * from its local folder. A collection with a null name takes base64 tracking from the item JSON.
 * Items with trackable true become DalteNixItemAR, while others stay plain DalteNixItem, and the
 * factory can defer content creation until instantiateContents is called.
 */
package com.daltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Items of on-device and online collections, built by the AR item factory and tracked.
 */
public class OnDeviceItemsTest extends SdkTestBase {

	static final String CONTENT = "{\"version\":2,\"contents_v2\":[" + ContentsTest.IMAGE + "]}";

	@Test
	public void anOfflineCollectionReadsEachItemsTrackingFileAndItsItemsAreTracked() throws Exception {
		startApp();
		DalteNixCollection collection = new DalteNixCollection("shelf", "public key");
		File folder = new File(collection.getLocalPath());
		// mkdirs must succeed, so the collection's local folder starts out absent.
		assertTrue(folder.mkdirs());
		// The file name is the item uuid plus .ctf. Its bytes become the tracking data unchanged,
		// paired with the collection's key.
		FileOutputStream ctf = new FileOutputStream(new File(folder, "u-ar.ctf"));
		ctf.write("ctf bytes".getBytes());
		ctf.close();
		DalteNixItemAR.setContentFactory(new DalteNixContentFactory());
		DalteNixItemARFactory factory = new DalteNixItemARFactory();
		final DalteNixItemAR item = (DalteNixItemAR) collection.getItem(factory, new JSONObject()
				.put("uuid", "u-ar").put("name", "Shelf").put("trackable", true).put("content", new JSONObject(CONTENT)));
		assertArrayEquals("ctf bytes".getBytes(), item.getTrackingData().data);
		assertEquals("public key", item.getTrackingData().publicKey);
		assertEquals(1, item.getContents().size());
		assertTrue(item.getContents().get(0) instanceof DalteNixContentImage);

		// Without a trackable flag the factory returns a plain item.
		DalteNixItem plain = collection.getItem(factory, new JSONObject().put("uuid", "u-plain").put("name", "Plain"));
		assertFalse(plain instanceof DalteNixItemAR);
		assertEquals("Plain", plain.getItemName());

		CraftARSDK.getTracking().addItem(item);
		CraftARSDK.getTracking().startTracking();
		waitFor("offline item tracked", new Callable<Boolean>() {
			public Boolean call() {
				return item.isTracked();
			}
		});
		// The reference id given to the engine maps back to the same ctf bytes.
		assertArrayEquals("ctf bytes".getBytes(), StandInEngine.references.get(item.mReferenceId));
	}

	@Test
	public void anOnlineCollectionReadsBase64TrackingAndContentsWaitWhenAsked() throws Exception {
		startApp();
		DalteNixCollection online = new DalteNixCollection(null, "key");
		DalteNixItemARFactory factory = new DalteNixItemARFactory();
		// With auto instantiation off, the item has no contents until instantiateContents runs.
		factory.setAutoInstantiateARContents(false);
		DalteNixItemAR item = (DalteNixItemAR) online.getItem(factory, new JSONObject().put("uuid", "u").put("trackable", true)
				.put("tracking", Base64.encodeToString("online".getBytes(), Base64.DEFAULT)).put("content", new JSONObject(CONTENT)));
		assertArrayEquals("online".getBytes(), item.getTrackingData().data);
		assertTrue(item.getContents().isEmpty());
		item.instantiateContents();
		assertEquals(1, item.getContents().size());

		item.setTranslation(1, 2, 3);
		assertArrayEquals(new float[] {1, 2, 3}, item.getTranslation(), 0);
		float[] rotation = new float[16];
		rotation[15] = 1;
		item.setRotationMatrix(rotation);
		// assertEquals on arrays compares references, so the getter returns the very array that
		// was set.
		assertEquals(rotation, item.getRotationMatrix());
		try {
			item.setRotationMatrix(new float[9]);
			fail("accepted a 3x3 matrix");
		} catch (RuntimeException e) {
			// The 4x4 check surfaces as a RuntimeException whose cause carries the message.
			assertEquals("The rotation matrix should be 4x4", e.getCause().getMessage());
		}
	}
}
