/*
 * Sends parameters as a form-encoded HTTP POST to one fixed URL and returns the status code, body
 * and response headers as an InstantorResponse. The constructor builds a Basic authorization value
 * once when both username and password are given. requestTracking opens a connection, applies that
 * value, the custom headers and the timeouts, writes the body from createPost, then reads the
 * input stream or falls back to the error stream. Failures are returned as a 499 response whose
 * body is a stack trace instead of being thrown. request decodes that body as UTF-8 text.
 */
package com.jaldario.api.impl;

import com.jaldario.api.InstantorException;
import com.jaldario.api.InstantorParams;
import com.jaldario.api.InstantorRequest;
import com.jaldario.api.InstantorResponse;
import com.jaldario.api.elements.InstantorAdditionalParameters;
import com.jaldario.api.elements.InstantorParam;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

public class InstantorRequestPostImpl
		implements InstantorRequest {

	protected final String url;
	protected final String auth;

	protected final Map<String, List<String>> headers;

	/**
	 * Values are in milliseconds: 60000 is 60 s to connect and 300000 is 5 min per read. Each
	 * requestTracking call reads the current values, so setters affect later calls.
	 */
	private int connectionTimeout = 60000;
	private int readTimeout = 300000;
	
	public InstantorRequestPostImpl(String url, String username, String password, Map<String, List<String>> headers) {
		this.url = url;
		this.headers = headers;
		if (username != null && password != null){
			// The credentials are joined with a colon before Base64 encoding, so "a" and "b"
			// become "a:b". If either one is null, no Authorization header is sent.
			byte[] token = (username + ":" + password).getBytes(Charset.forName("ISO-8859-1"));
			auth = "Basic " + DatatypeConverter.printBase64Binary(token);
		} else
			auth = null;
	}
	
	public InstantorRequestPostImpl(String url, Map<String, List<String>> headers) {
		this(url, null, null, headers);
	}
	
	public InstantorRequestPostImpl(String url, String username, String password) {
		this(url, username, password, null);
	}
	
	public InstantorRequestPostImpl(String url) {
		this(url, null, null, null);
	}
	
	public static byte[] createPost(InstantorParams params, InstantorAdditionalParameters additionalParameters) {
		try {
			// LinkedHashMap keeps the order of the parameters. An additional parameter with the
			// same name replaces the value but keeps its original position.
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			for (InstantorParam iP : params.getParams())
				parameters.put(iP.getParamName(), iP.toString());
			if (additionalParameters != null)
				parameters.putAll(additionalParameters.getAdditionalParameters());
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> parameter : parameters.entrySet())
				sb.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(parameter.getValue(), "UTF-8")).append('&');
			// Drops the trailing '&' after the last pair, so "a=1&b=2&" becomes "a=1&b=2".
			sb.setLength(sb.length() - 1);
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns null for a null stream so the caller can tell that no error stream exists. The
	 * stream is closed even if reading fails.
	 */
	private static byte[] readFullyAndClose(InputStream iS) throws IOException {
		if (iS == null)
			return null;
		InputStream bIS = new BufferedInputStream(iS);
		ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
		try {
			for (int next; (next = bIS.read()) != -1;)
				bAOS.write(next);
		} finally {
			iS.close();
		}
		return bAOS.toByteArray();
	}

	/**
	 * Any failure still yields a body here, because requestTracking turns errors into a 499
	 * response.
	 */
	@Override
	public String request(InstantorParams reqParams, InstantorAdditionalParameters additionalParameters)
			throws InstantorException {
		InstantorResponse response = requestTracking(reqParams, additionalParameters);
		try {
			return new String(response.body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void addHeaders(HttpURLConnection con) {
		if (headers == null)
			return;
		for (Map.Entry<String, List<String>> e : headers.entrySet()) {
			// This exception is raised inside requestTracking's try block, so the caller gets it
			// as a 499 response with this message in the trace.
			if (e.getKey() == null)
				throw new IllegalArgumentException("Header key cannot be null!");
			if (e.getValue() == null)
				throw new IllegalArgumentException("Values for header [" + e.getKey() + "] cannot be null!");
			for (String header : e.getValue())
				con.addRequestProperty(e.getKey(), header);
		}
	}

	@Override
	public InstantorResponse requestTracking(InstantorParams reqParams, InstantorAdditionalParameters additionalParameters)
			throws InstantorException {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			if (auth != null)
				con.setRequestProperty("Authorization", auth);
			addHeaders(con);
			con.setConnectTimeout(connectionTimeout);
			con.setReadTimeout(readTimeout);
			// With output enabled, HttpURLConnection sends the default GET method as POST.
			con.setDoOutput(true);
			OutputStream oS = con.getOutputStream();
			try {
				oS.write(createPost(reqParams, additionalParameters));
				oS.flush();
			} finally {
				try {
					oS.close();
				} catch (IOException e) {
				}
			}
			// For 4xx and 5xx statuses, getInputStream throws, which sends control to the
			// error-stream fallback below.
			int code = con.getResponseCode();
			byte[] response = null;
			try {
				response = readFullyAndClose(con.getInputStream());
			} catch (Exception exOut) {
				// fall back to the error stream; if that fails too, the stack trace becomes the body
				try {
					response = readFullyAndClose(con.getErrorStream());
					// Rethrowing exOut inside this try passes it to the catch below, so the body
					// becomes the original exception's stack trace.
					if (response == null)
						throw exOut;
				} catch (Exception exErr) {
					Writer writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					exErr.printStackTrace(printWriter);
					response = writer.toString().getBytes(Charset.forName("UTF-8"));
				}
			}
			// This local shadows the headers field and holds only the response headers.
			Map<String, List<String>> headers = con.getHeaderFields();
			return new InstantorResponse(code, response, headers);
		} catch (Exception e) {
			// any failure is reported as a 499 response carrying the stack trace
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			return new InstantorResponse(499, writer.toString().getBytes(Charset.forName("UTF-8")), new HashMap<String, List<String>>());
		}
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
}
