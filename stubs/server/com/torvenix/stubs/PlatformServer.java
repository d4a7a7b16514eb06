package com.torvenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform server, which can't be had here. It offers one plug-in APK (given with its version
 * code and name), serves its bytes, and keeps the update checks and exception reports it receives. It listens on
 * this machine's loopback; useAsProxy() points the JVM's HTTP proxy at it, so the SDK's own hosts reach it.
 */
public final class PlatformServer {
	private static final String APK_PATH = "/files/plugin.apk";

	private final HttpServer server;
	private final byte[] apk;
	private final int versionCode;
	private final String versionName;

	/** The query parameters of each update check, in order. */
	public final List<Map<String, String>> checks = new CopyOnWriteArrayList<>();
	/** The form fields of each exception report, in order. */
	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

	public PlatformServer(Path apkFile, int versionCode, String versionName) throws IOException {
		this.apk = Files.readAllBytes(apkFile);
		this.versionCode = versionCode;
		this.versionName = versionName;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/api/platform/v1/sdk-version/check-update-package") && exchange.getRequestMethod().equals("GET")) {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			checks.add(params);
			Map<String, Object> content = new LinkedHashMap<>();
			if (Integer.parseInt(params.get("packageVersionCode")) < versionCode) {
				content.put("packageUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + APK_PATH);
				content.put("mD5", md5(apk));
				content.put("packageSize", apk.length);
				content.put("updateContent", "<p>Plug-in <b>" + versionName + "</b> is ready.</p>");
				content.put("updateType", 1);
				content.put("packageVersionName", versionName);
			}
			String json = new JSONObject(Map.of("status", 1, "content", new JSONObject(content).toString())).toString();
			body = json.getBytes("UTF-8");
		} else if (path.equals(APK_PATH) && exchange.getRequestMethod().equals("GET")) {
			body = apk;
		} else if (path.equals("/api/temporary/v1/exception/report") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			reports.add(form);
			body = "{\"status\":1}".getBytes("UTF-8");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
