package com.adobe.rds.core.services;

import com.adobe.rds.core.RDSException;
import com.adobe.rds.core.RDSServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the RDS services. A request is "count:" followed by count items made by StringToSTR
 * ("len:text"), the user name and the encoded password last; it is posted to the server's URL
 * followed by "/rds/" and the command. A reply has the same layout, and a negative count marks an
 * error reply whose message follows the colon.
 */
public abstract class AbstractRDSService {

	private static final String RDS_PATH = "/rds/"; //$NON-NLS-1$
	private static final byte[] PASSWORD_KEY = "RDS-stand-in".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$

	public abstract byte[] ExecuteRDSCommand(RDSServer server, byte commandId, Map commandParams) throws RDSException;

	/**
	 * Sends the command with its arguments, the user name and the encoded password (the prompted
	 * one when set) to the server and returns the reply bytes.
	 */
	public byte[] executeRDSCommandForByteArray(String command, RDSServer server, Vector args) throws RDSException {
		String password = server.getPromptedPassword();
		if (password == null) {
			password = server.getPassword();
		}
		StringBuilder body = new StringBuilder();
		body.append(args.size() + 2).append(':');
		for (Object arg : args) {
			body.append(StringToSTR((String)arg));
		}
		body.append(StringToSTR(server.getUserName()));
		body.append(StringToSTR(EncodePassword(password)));
		return executeRDSCommandURL(server.getURLString() + RDS_PATH + command, server.getTimeout(),
				body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Posts the body to the url, waiting at most timeout seconds, and returns the reply.
	 */
	public byte[] executeRDSCommandURL(String url, int timeout, byte[] body) throws RDSException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(timeout * 1000);
			connection.setReadTimeout(timeout * 1000);
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RDSException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + url); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				reply.write(buffer, 0, read);
			}
			in.close();
			return reply.toByteArray();
		} catch (IOException e) {
			throw new RDSException(e.toString() + " (" + url + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * One request item: the length of the text in bytes, a colon and the text.
	 */
	public String StringToSTR(String value) {
		if (value == null) {
			value = ""; //$NON-NLS-1$
		}
		return value.getBytes(StandardCharsets.UTF_8).length + ":" + value; //$NON-NLS-1$
	}

	/**
	 * Hides the password on the wire: its bytes, xor-ed with a fixed key, as hex digits.
	 */
	public String EncodePassword(String password) {
		if (password == null) {
			password = ""; //$NON-NLS-1$
		}
		byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			hex.append(String.format("%02x", (bytes[i] ^ PASSWORD_KEY[i % PASSWORD_KEY.length]) & 0xff)); //$NON-NLS-1$
		}
		return hex.toString();
	}

	/**
	 * Makes a name or statement safe to send: URL encoding of its UTF-8 bytes.
	 */
	public String UTF8Encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Splits a reply into its items; an error reply throws an RDSException with the server's
	 * message.
	 */
	public static Vector BreakByteArrayIntoVector(byte[] bytes) throws RDSException {
		int colon = indexOf(bytes, 0);
		int count;
		try {
			count = Integer.parseInt(new String(bytes, 0, colon, StandardCharsets.UTF_8).trim());
		} catch (RuntimeException e) {
			throw new RDSException(new String(bytes, StandardCharsets.UTF_8));
		}
		if (count < 0) {
			throw new RDSException(new String(bytes, colon + 1, bytes.length - colon - 1, StandardCharsets.UTF_8));
		}
		Vector items = new Vector(count);
		int start = colon + 1;
		try {
			for (int i = 0; i < count; i++) {
				colon = indexOf(bytes, start);
				int len = Integer.parseInt(new String(bytes, start, colon - start, StandardCharsets.US_ASCII));
				items.add(new String(bytes, colon + 1, len, StandardCharsets.UTF_8));
				start = colon + 1 + len;
			}
		} catch (RuntimeException e) {
			throw new RDSException(new String(bytes, StandardCharsets.UTF_8));
		}
		return items;
	}

	private static int indexOf(byte[] bytes, int start) {
		for (int i = start; i < bytes.length; i++) {
			if (bytes[i] == ':') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shortens an error message for display: drops the stack frames and the exception class names
	 * that head its lines.
	 */
	public static String trimStackTraceInfo(String message) throws UnsupportedEncodingException {
		if (message == null) {
			return null;
		}
		StringBuilder trimmed = new StringBuilder();
		for (String line : message.split("\n")) { //$NON-NLS-1$
			if (line.trim().startsWith("at ")) { //$NON-NLS-1$
				break;
			}
			trimmed.append(line.replaceFirst("^\\s*([\\w$]+\\.)+[\\w$]*(Exception|Error): ", "")).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return trimmed.toString().trim();
	}
}
