package com.vx.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Stand-in for the app's server API, on a loopback port: one account and the numbers of
 * its subscribers. A POST's form field "request" is read as JSON; with the account's
 * LOGINUSER and LOGINSECRET (SHA-1 hex of the password) it answers {"DATA":[...]} with
 * those of the request's numbers that are subscribers, else it refuses (403).
 */
public class AppServer {

	public final List<String> received = Collections.synchronizedList(new ArrayList<String>()); // numbers asked about
	private final String user, secret;
	private final List<String> subscribers;
	private final HttpServer server;

	public AppServer(String auser, String apassword, String... asubscribers) throws Exception {
		user = auser;
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(apassword.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		secret = hex.toString();
		subscribers = Arrays.asList(asubscribers);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange aexchange) throws IOException {
		String form = new String(aexchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 403;
		String body = "";
		try {
			for (String field : form.split("&")) {
				String[] pair = field.split("=", 2);
				if (!URLDecoder.decode(pair[0], "UTF-8").equals("request"))
					continue;
				JSONObject request = new JSONObject(URLDecoder.decode(pair[1], "UTF-8"));
				JSONArray numbers = request.getJSONArray("DATA");
				JSONArray found = new JSONArray();
				for (int i = 0; i < numbers.length(); i++) {
					received.add(numbers.getString(i));
					if (subscribers.contains(numbers.getString(i)))
						found.put(numbers.getString(i));
				}
				if (user.equals(request.getString("LOGINUSER"))
						&& secret.equals(request.getString("LOGINSECRET"))) {
					status = 200;
					body = new JSONObject().put("DATA", found).toString();
				}
			}
		} catch (Exception e) {
			status = 400;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		aexchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = aexchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
