/*
 * Runs a local HTTP server that serves a gzipped OBJ model, a texture and an MTL file. A 3D model
 * content is followed through download, unpacking into the app's cache, preloading in
 * StandInEngine and loading in the render loop. A progress handler appends every callback to one
 * list, and the tests wait until a given entry appears there. Status 3 comes with a load and 4
 * with a failure. Models given by local paths are loaded from disk.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;

import cc.midevia.OFAndroid;

/**
 * 3D model contents download their files, preload them and load in the render loop.
 */
public class ModelContentTest extends SdkTestBase {
	/**
	 * Created by serveModel on a free port and stopped after each test.
	 */
	HttpServer server;
	/**
	 * A thread-safe list, read by the waiting test while callbacks append to it.
	 */
	final List<String> progress = new CopyOnWriteArrayList<String>();

	/**
	 * Records each fraction, the finish, the status at load time and any failure in call order.
	 * The first test uses that order to check that finished comes before the load.
	 */
	final DalteNixContentDownloadProgressHandler handler = new DalteNixContentDownloadProgressHandler() {
		public void onDownloadProgress(DalteNixTrackingContent self, double fraction) {
			progress.add("progress " + fraction);
		}
		public void onDownloadFinished(DalteNixTrackingContent self) {
			progress.add("finished");
		}
		public void onContentLoaded(DalteNixTrackingContent self) {
			progress.add("loaded " + self.getStatus());
		}
		public void onContentLoadFailed(DalteNixTrackingContent self) {
			progress.add("failed");
		}
	};

	/** Serves car.obj.gz, wood.png and car.mtl, each after a short delay */
	String serveModel() throws IOException {
		// The body is gzipped in memory so the .gz path serves a real gzip stream. The test later
		// expects the cache to hold the unpacked text.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		out.write("v 0 0 0\nusemtl wood\n".getBytes());
		out.close();
		final byte[] model = gz.toByteArray();
		// Port 0 makes the system pick a free port, which is read back for the base URL. Backlog 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Picked by suffix: the gzipped model, 3000 zero bytes for any png, the MTL text,
				// or null for other paths. Null answers 404.
				byte[] body = path.endsWith(".gz") ? model : path.endsWith(".png") ? new byte[3000]
						: path.endsWith(".mtl") ? "newmtl wood\n".getBytes() : null;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt during the delay returns without sending any response.
					return;
				}
				// A length of -1 tells HttpServer there is no body. HEAD requests get the real
				// length in the headers but no bytes.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null && !exchange.getRequestMethod().equals("HEAD")) {
					OutputStream os = exchange.getResponseBody();
					os.write(body);
					os.close();
				}
				exchange.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/**
	 * The default factory must build a DalteNixTrackingContent3dmodel for type 3dmodel, or the
	 * cast fails. The handler is attached before tracking starts so that it receives every
	 * callback.
	 */
	DalteNixTrackingContent3dmodel modelItem(String json) throws Exception {
		DalteNixItemAR item = ContentsTest.item("{\"version\":2,\"contents_v2\":[" + json + "]}");
		DalteNixTrackingContent3dmodel model = (DalteNixTrackingContent3dmodel) item.getContents().get(0);
		model.setDownloadPercentHandler(handler);
		CraftARSDK.getTracking().addItem(item);
		CraftARSDK.getTracking().startTracking();
		return model;
	}

	void waitProgress(final String last) {
		waitFor(last, new Callable<Boolean>() {
			public Boolean call() {
				return progress.contains(last);
			}
		});
	}

	@Test
	public void aModelDownloadsItsFilesPreloadsAfterTheMtlAndLoads() throws Exception {
		startApp();
		String base = serveModel();
		DalteNixTrackingContent3dmodel model = modelItem("{\"type\":\"3dmodel\",\"uuid\":\"car\",\"model_url\":\"" + base
				+ "/car.obj.gz\",\"textures\":{\"wood.png\":\"" + base + "/wood.png\"},\"mtl\":\"" + base + "/car.mtl\"}");
		waitProgress("loaded 3");
		// Files are cached under a folder named by the content uuid. The model is stored unpacked
		// without .gz, and the MTL keeps its name. The texture is named by the MD5 of its material
		// name wood, formatted with %040x so it is zero-padded to 40 hex digits, plus .png.
		File cache = new File(OFAndroid.getAppDataDirectory(), "cache/car");
		assertEquals("v 0 0 0\nusemtl wood\n", new String(Files.readAllBytes(new File(cache, "car.obj").toPath())));
		assertTrue(new File(cache, "car.mtl").isFile());
		File texture = new File(cache, String.format("%040x", new java.math.BigInteger(1,
				java.security.MessageDigest.getInstance("MD5").digest("wood".getBytes("UTF-8")))) + ".png");
		assertEquals(3000, texture.length());
		// The texture and the unpacked model are both handed to preloading by their cache paths.
		assertTrue(StandInEngine.preloaded.contains(texture.getPath()));
		assertTrue(StandInEngine.preloaded.contains(new File(cache, "car.obj").getPath()));
		// Fractions are posted only after a gain of more than 0.005, so the last one is near 1.
		double last = Double.parseDouble(progress.get(progress.indexOf("finished") - 1).substring("progress ".length()));
		assertTrue(last > 0.99 && last <= 1.0);
		// Loading is reported only after the download is reported finished.
		assertTrue(progress.indexOf("finished") < progress.indexOf("loaded 3"));
		assertEquals(3, model.getStatus());
	}

	/**
	 * The server answers missing.obj with 404, and the failed entry arrives with the model at
	 * status 4.
	 */
	@Test
	public void aFailedDownloadFailsTheModel() throws Exception {
		startApp();
		String base = serveModel();
		final DalteNixTrackingContent3dmodel model = modelItem("{\"type\":\"3dmodel\",\"uuid\":\"gone\",\"model_url\":\""
				+ base + "/missing.obj\"}");
		waitProgress("failed");
		assertEquals(4, model.getStatus());
	}

	@Test
	public void modelsGivenByLocalPathsLoadWithoutDownloadOrFailWithoutTheirFile() throws Exception {
		startApp();
		File media = new File(DalteNixOnDeviceCollectionManager.Instance().collectionsRoot, "media");
		// mkdirs returns false when the folder already exists, so this also asserts that the media
		// folder starts out absent.
		assertTrue(media.mkdirs());
		FileOutputStream obj = new FileOutputStream(new File(media, "box.obj"));
		obj.write("v 1 1 1\n".getBytes());
		obj.close();
		DalteNixItemAR.setContentFactory(new DalteNixContentFactory());
		DalteNixItemAR onDevice = ContentsTest.item("{\"version\":2,\"contents_v2\":[{\"type\":\"3dmodel\",\"model_url\":\"media/box.obj\"}]}");
		final DalteNixTrackingContent local = onDevice.getContents().get(0);
		DalteNixItemAR cloud = ContentsTest.item("{\"version\":2,\"contents_v2\":[]}");
		// Given as an absolute path through the constructor, and the file is never created, so
		// this model must end at status 4.
		final DalteNixTrackingContent3dmodel missing = new DalteNixTrackingContent3dmodel(new File(media, "none.obj").getPath());
		// Added to an item whose contents_v2 list was empty.
		cloud.addContent(missing);
		CraftARSDK.getTracking().addItem(onDevice);
		CraftARSDK.getTracking().addItem(cloud);
		CraftARSDK.getTracking().startTracking();
		waitFor("local models loaded", new Callable<Boolean>() {
			public Boolean call() {
				return local.getStatus() == 3 && missing.getStatus() == 4;
			}
		});
		assertTrue(progress.isEmpty());
	}
}
