/*
 * Builds AR items from JSON with whichever content factory is set, then checks which content
 * classes and wrap modes come out. It then runs the render loop to see contents loaded, given IDs
 * and drawn with their item's pose. Its string constants and the item helper are reused by the
 * other content tests. The factory is set through a static call on DalteNixItemAR before the items
 * that depend on it are built.
 */
package com.daltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * AR contents from item JSON (both content families) and the render loop that loads and draws them.
 */
public class ContentsTest extends SdkTestBase {

	static final String IMAGE = "{\"type\":\"image\",\"image_url\":\"http://example.invalid/a.png\"}";
	/**
	 * Its image paths are relative and its hyperlink has no scheme, and other tests rewrite these
	 * parts with String.replace.
	 */
	static final String BUTTON = "{\"type\":\"image_button\",\"button_url\":\"media/b.png\","
			+ "\"button_pressed_url\":\"media/bp.png\",\"hyperlink_url\":\"example.invalid/shop\",\"wrap_mode\":\"aspect_fit\"}";
	static final String VIDEO = "{\"type\":\"video\",\"video_url\":\"media/v.mp4\"}";
	/**
	 * An image without image_url, which item building skips instead of failing on.
	 */
	static final String BAD = "{\"type\":\"image\"}";

	/**
	 * Static and never reset, so every item built in one run gets a new uuid.
	 */
	static int items = 0;

	/** An AR item of its own uuid with the given contents */
	static DalteNixItemAR item(String content) throws Exception {
		// Nests the given content under item next to a uuid and a name, with a tracking data
		// string beside it. The pre-increment makes the first uuid u1.
		return new DalteNixItemAR(new JSONObject().put("item", new JSONObject().put("uuid", "u" + ++items).put("name", "n")
				.put("content", new JSONObject(content))).put("tracking", new JSONObject().put("data", "AAEC")));
	}

	/**
	 * Writes each content as its simple class name plus wrap mode, so a single string comparison
	 * checks both the factory's choice and the mode.
	 */
	static List<String> types(DalteNixItemAR item) {
		List<String> types = new ArrayList<String>();
		for (DalteNixTrackingContent c : item.getContents()) {
			types.add(c.getClass().getSimpleName() + ":" + c.getWrapMode());
		}
		return types;
	}

	/**
	 * Traced from the assertions, version 2 reads contents_v2 and skips BAD, giving mode 5 for the
	 * image and video and 2 for the button's aspect_fit. Version 1 reads contents and gives the
	 * image mode 4. Unknown version 7 reads like version 2, while version 2 with only a contents
	 * key yields nothing. No version at all throws.
	 */
	@Test
	public void contentsOfEachVersionComeFromTheDefaultFactoryAndBadOnesAreSkipped() throws Exception {
		startApp();
		String list = "[" + IMAGE + "," + BAD + "," + BUTTON + "," + VIDEO + "]";
		assertEquals("[DalteNixTrackingContentImage:5, DalteNixTrackingContentImageButton:2, DalteNixTrackingContentVideo:5]",
				types(item("{\"version\":2,\"contents_v2\":" + list + "}")).toString());
		assertEquals("[DalteNixTrackingContentImage:4]", types(item("{\"version\":1,\"contents\":[" + IMAGE + "]}")).toString());
		assertEquals("[DalteNixTrackingContentImage:5]", types(item("{\"version\":7,\"contents_v2\":[" + IMAGE + "]}")).toString());
		assertEquals("[]", types(item("{\"version\":2,\"contents\":[" + IMAGE + "]}")).toString());
		try {
			item("{\"contents_v2\":[" + IMAGE + "]}");
			fail("accepted contents without version");
		} catch (CraftARSDKException e) {
			assertEquals("Contents version missing", e.getMessage());
		}
	}

	@Test
	public void theOnDeviceFactoryBuildsItsContentsWithMediaPathsUnderTheCollectionsRoot() throws Exception {
		startApp();
		DalteNixItemAR.setContentFactory(new DalteNixContentFactory());
		DalteNixItemAR item = item("{\"version\":2,\"contents_v2\":[" + IMAGE + "," + BUTTON + "," + VIDEO + "]}");
		assertEquals("[DalteNixContentImage:5, DalteNixContentImageButton:2, DalteNixContentVideo:5]", types(item).toString());
		// Relative media paths get the collections root put in front, while an absolute http URL
		// is kept as given.
		String root = DalteNixOnDeviceCollectionManager.Instance().collectionsRoot;
		assertEquals(root + "/media/b.png", ((DalteNixContentImageButton) item.getContents().get(1)).mButtonUri);
		assertEquals(root + "/media/v.mp4", ((DalteNixContentVideo) item.getContents().get(2)).mVideoUri);
		assertEquals("http://example.invalid/a.png", ((DalteNixContentImage) item.getContents().get(0)).mImageUri);
	}

	/**
	 * One item from each factory is tracked together so their content IDs can be compared. The
	 * last draw is checked to receive the on-device item's own pose arrays, compared by identity
	 * with assertSame, so the pose goes by reference.
	 */
	@Test
	public void trackedContentsLoadThenUpdateAndDrawWithTheItemPose() throws Exception {
		startApp();
		DalteNixItemAR.setContentFactory(new DalteNixContentFactory());
		final DalteNixItemAR onDevice = item("{\"version\":2,\"contents_v2\":[" + IMAGE + "]}");
		DalteNixItemAR.setContentFactory(new DalteNixTrackingContentFactory());
		final DalteNixItemAR cloud = item("{\"version\":2,\"contents_v2\":[" + IMAGE + "]}");
		final DalteNixTrackingContent content = cloud.getContents().get(0);
		// Values set before tracking must survive loading, and the asserts after the wait read
		// them back unchanged.
		content.setTranslation(new float[] {1, 2, 3});
		content.setScale(new float[] {2, 2, 2});
		content.setAlpha(0.5f);
		content.setWrapMode(DalteNixTrackingContent.ContentWrapMode.WRAP_MODE_SCALE_FILL);
		CraftARSDK.getTracking().addItem(cloud);
		CraftARSDK.getTracking().addItem(onDevice);
		CraftARSDK.getTracking().startTracking();
		waitFor("both contents drawn", new Callable<Boolean>() {
			public Boolean call() {
				List<Object> drawn = StandInEngine.drawnContents();
				return drawn.contains(content) && drawn.contains(onDevice.getContents().get(0));
			}
		});
		assertEquals(3, content.getStatus());
		assertTrue(content.mContentID > 0);
		assertTrue(content.mContentID != onDevice.getContents().get(0).mContentID);
		assertSame(onDevice.getItemTranslation(), StandInEngine.lastDrawnTranslation);
		assertSame(onDevice.getItemRotation(), StandInEngine.lastDrawnRotation);
		assertArrayEquals(new float[] {1, 2, 3}, content.getTranslation(), 0);
		assertArrayEquals(new float[] {2, 2, 2}, content.getScale(), 0);
		assertEquals(0.5f, content.getAlpha(), 0);
		// WRAP_MODE_SCALE_FILL reads back as 1, the same number scale_fill gets from JSON.
		assertEquals(1, content.getWrapMode());
	}
}
