/*
 * STAND-IN for the cloud recognition server, whose base URL (ConfCRSConnect.BASE_URL) is not
 * reachable from the tests. A small HTTP server on 127.0.0.1 (port chosen at start) serves
 * "timestamp" and "search" from a collection folder: <folder>/collection.json lists the accepted
 * tokens and the items, each with a reference image file in the folder. A search compares the
 * query image with every reference image (16x16 grids of average grey) and answers the items that
 * look alike, best first. The SDK reaches it through setConnectUrl / setSearchUrl. README.md names
 * it among the stand-ins.
 */
package com.daltenix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads collection.json and reduces each reference image to a grey grid once, at construction.
 * After that, every request is answered on the executor's threads. handle routes POST timestamp
 * and search, and turns a Refusal into an error object sent with its status. Search parses the
 * multipart body, checks the token, grids the query and keeps items scoring at least THRESHOLD,
 * highest first.
 */
public class StandInRecognitionServer {
	/** Side of the grey grid that images are reduced to */
	private static final int GRID = 16;
	/** Least score (1 - mean absolute grey difference / 255) for an item to be found */
	private static final double THRESHOLD = 0.85;
	private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:\\s*form-data;[^\\r\\n]*?\\bname=\"([^\"]*)\"");

	private final Set<String> tokens = new HashSet<>();
	private final List<JSONObject> items = new ArrayList<>();
	private final List<double[]> grids = new ArrayList<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpServer server;

	/** A request that is answered with an "error" object */
	@SuppressWarnings("serial")
	private static class Refusal extends Exception {
		final int status;
		final String code;

		Refusal(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private StandInRecognitionServer(File folder) throws IOException {
		try {
			JSONObject collection = new JSONObject(new String(Files.readAllBytes(new File(folder, "collection.json").toPath()), StandardCharsets.UTF_8));
			JSONArray tokenList = collection.getJSONArray("tokens");
			for (int i = 0; i < tokenList.length(); i++) {
				tokens.add(tokenList.getString(i));
			}
			JSONArray itemList = collection.getJSONArray("items");
			for (int i = 0; i < itemList.length(); i++) {
				JSONObject item = itemList.getJSONObject(i);
				File imageFile = new File(folder, item.getString("image"));
				BufferedImage image = ImageIO.read(imageFile);
				if (image == null) {
					throw new IOException("Cannot load the reference image " + imageFile);
				}
				items.add(item);
				grids.add(grid(image));
			}
		} catch (JSONException e) {
			throw new IOException("Bad collection.json in " + folder, e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(executor);
	}

	/** Reads collectionFolder/collection.json and its reference images, then starts serving */
	public static StandInRecognitionServer start(File collectionFolder) throws IOException {
		StandInRecognitionServer standIn = new StandInRecognitionServer(collectionFolder);
		standIn.server.start();
		return standIn;
	}

	public String connectUrl() {
		return base() + "/v1/timestamp";
	}

	public String searchUrl() {
		return base() + "/v1/search";
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException, JSONException {
		byte[] body = readAll(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		try {
			if (post && "/v1/timestamp".equals(path)) {
				checkToken(form(body).get("token"));
				respond(exchange, 200, new JSONObject().put("timestamp", System.currentTimeMillis() / 1000));
			} else if (post && "/v1/search".equals(path)) {
				respond(exchange, 200, search(multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body)));
			} else {
				throw new Refusal(404, "SERVER_ERROR", "No such endpoint: " + exchange.getRequestMethod() + " " + path);
			}
		} catch (Refusal refusal) {
			JSONObject error = new JSONObject().put("code", refusal.code).put("message", refusal.getMessage());
			respond(exchange, refusal.status, new JSONObject().put("error", error));
		}
	}

	private void checkToken(String token) throws Refusal {
		if (token == null || token.isEmpty()) {
			throw new Refusal(400, "TOKEN_MISSING", "The token is missing");
		}
		if (!tokens.contains(token)) {
			throw new Refusal(401, "TOKEN_WRONG", "The token is not valid");
		}
	}

	private JSONObject search(Map<String, byte[]> parts) throws Refusal, JSONException {
		checkToken(text(parts, "token"));
		byte[] imageBytes = parts.get("image");
		if (imageBytes == null || imageBytes.length == 0) {
			throw new Refusal(400, "IMAGE_MISSING", "The image is missing");
		}
		BufferedImage query;
		try {
			query = ImageIO.read(new ByteArrayInputStream(imageBytes));
		} catch (IOException e) {
			query = null;
		}
		if (query == null) {
			throw new Refusal(400, "IMAGE_NOT_LOADED", "The image could not be loaded");
		}
		double[] queryGrid = grid(query);
		double[] scores = new double[items.size()];
		List<Integer> found = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			scores[i] = score(queryGrid, grids.get(i));
			if (scores[i] >= THRESHOLD) {
				found.add(i);
			}
		}
		found.sort((a, b) -> Double.compare(scores[b], scores[a]));
		boolean embedCustom = "true".equals(text(parts, "embed_custom"));
		boolean embedTracking = "true".equals(text(parts, "embed_tracking"));
		boolean bboxes = "true".equals(text(parts, "bboxes"));
		JSONArray results = new JSONArray();
		for (int i : found) {
			JSONObject item = items.get(i);
			String uuid = item.getString("uuid");
			JSONObject shown = new JSONObject().put("uuid", uuid).put("name", item.getString("name"));
			shown.putOpt("url", item.opt("url"));
			shown.putOpt("custom", embedCustom ? item.opt("custom") : null);
			shown.putOpt("content", item.opt("content"));
			JSONObject result = new JSONObject().put("item", shown)
					.put("image", new JSONObject().put("uuid", uuid + "-image").put("thumb_120", base() + "/v1/image/" + uuid))
					.put("score", scores[i]);
			if (bboxes) {
				// The box always spans the whole query image; no region is located.
				result.put("bbox", new JSONObject().put("x1", 0).put("y1", 0).put("x2", query.getWidth()).put("y2", query.getHeight()));
			}
			if (embedTracking && item.has("tracking")) {
				result.put("tracking", new JSONObject().put("data", item.getString("tracking")).put("version", item.optString("tracking_version", "1")));
			}
			results.put(result);
		}
		return new JSONObject().put("results", results);
	}

	/** Average grey (0..255) of each cell of a GRID x GRID division of the image */
	private static double[] grid(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		double[] grey = new double[GRID * GRID];
		int[] count = new int[GRID * GRID];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = image.getRGB(x, y);
				// Integer division maps each pixel to one cell. In a 40-pixel-wide image, x 0 to 2
				// give column 0 (2*16/40 = 0) and x 3 gives column 1 (48/40 = 1). In an image
				// under 16 pixels wide, some cells get no pixels and stay 0.
				int cell = y * GRID / height * GRID + x * GRID / width;
				grey[cell] += 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff);
				count[cell]++;
			}
		}
		for (int cell = 0; cell < grey.length; cell++) {
			grey[cell] /= Math.max(1, count[cell]);
		}
		return grey;
	}

	/** 1 - mean absolute difference of the grids / 255: 1 for equal grids, 0 for black against white */
	private static double score(double[] a, double[] b) {
		double difference = 0;
		for (int cell = 0; cell < a.length; cell++) {
			difference += Math.abs(a[cell] - b[cell]);
		}
		return 1 - difference / a.length / 255;
	}

	/** Fields of an application/x-www-form-urlencoded body */
	private static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
			int equals = field.indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(field.substring(0, equals), "UTF-8"), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
			}
		}
		return fields;
	}

	/** Parts of a multipart/form-data body by name, their bytes as sent */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		if (!boundary.find()) {
			return parts;
		}
		// ISO-8859-1 maps each byte to one char and back, so binary parts stay exact
		String data = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "\r\n--" + boundary.group(1);
		for (int at = data.indexOf(delimiter); at >= 0; ) {
			int headersEnd = data.indexOf("\r\n\r\n", at + delimiter.length());
			int end = headersEnd < 0 ? -1 : data.indexOf(delimiter, headersEnd + 4);
			if (end < 0) {
				break;
			}
			Matcher name = PART_NAME.matcher(data.substring(at + delimiter.length(), headersEnd));
			if (name.find()) {
				parts.put(name.group(1), data.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
			}
			at = end;
		}
		return parts;
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] bytes = parts.get(name);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static void respond(HttpExchange exchange, int status, JSONObject answer) throws IOException {
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
