/*
 * Sends form-encoded POSTs or plain GETs for the share screens and reads each answer as
 * form-encoded name/value pairs into a Properties; post and get both disconnect in finally,
 * whatever the outcome.
 */
package com.solvarex.share;

import android.ext.net.HttpClient;
import android.ext.net.HttpError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * The share screens' calls to the networks: form-encoded name/value pairs sent by POST, and the
 * answer's name/value pairs.
 */
final class Form
{
	private Form() {}

	static Properties post(String url, String... pairs) throws IOException
	{
		StringBuffer body = new StringBuffer();
		// Pairs are taken two at a time, so an odd trailing name is dropped, and a null value is
		// sent empty: "a", null gives a=.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
				.append(URLEncoder.encode(pairs[i + 1] != null ? pairs[i + 1] : "", "UTF-8"));
		}
		HttpURLConnection cnx = HttpClient.openConnection(url);
		try {
			cnx.setDoOutput(true);
			cnx.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = cnx.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 throws HttpError before the body is read; get makes no
			// such check.
			if (cnx.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new HttpError(cnx.getResponseCode(), cnx.getResponseMessage());
			return parse(cnx.getInputStream());
		}
		finally {
			cnx.disconnect();
		}
	}

	static Properties get(String url) throws IOException
	{
		HttpURLConnection cnx = HttpClient.doGet(url);
		try {
			return parse(cnx.getInputStream());
		}
		finally {
			cnx.disconnect();
		}
	}

	private static Properties parse(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
		in.close();
		Properties answer = new Properties();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			// Only the value is decoded, and items with no '=' or an empty name are skipped:
			// "oauth_token=a%2Bb&x" gives oauth_token a+b only.
			if (eq > 0) answer.setProperty(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return answer;
	}
}
