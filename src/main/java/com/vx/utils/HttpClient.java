/*
 * Makes one blocking HTTP request and returns the body as UTF-8 text.
 */
package com.vx.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpClient {

	public static final int POST = 2;

	// sends the pairs form-encoded (POST) or none (GET); returns the response body;
	// an HTTP error throws
	public String request(String aurl, int amethod, List<NameValuePair> apairs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(aurl).openConnection();
		try {
			// Any method other than POST writes no body, so the request stays a GET and apairs is
			// never read.
			if (amethod == POST) {
				StringBuilder form = new StringBuilder();
				for (NameValuePair pair : apairs) {
					if (form.length() > 0)
						form.append('&');
					// Each name and value is URL-encoded as UTF-8, so pairs a=1 and b=x y become
					// a=1&b=x+y.
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
				// setDoOutput makes HttpURLConnection send a POST, and it must be set before the
				// output stream is opened.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes("UTF-8"));
				}
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				return body.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}
}
