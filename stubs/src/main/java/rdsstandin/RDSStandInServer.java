package rdsstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the RDS server, for trying and testing the RDS plug-ins on this machine. It answers
 * the RDS protocol that the plug-ins speak (a request or reply is "count:" followed by count items
 * of "len:bytes"; a negative count is an error reply with its message after the colon) on
 * 127.0.0.1, and does the work on embedded Apache Derby databases that it creates at start from
 * seed.sql, one per datasource.
 *
 * Settings (system properties): rds.port (HTTP port), rds.user and rds.password (the credentials
 * it accepts), rds.version (the version it reports at login), and for HTTPS rds.sslPort,
 * rds.keystore and rds.keystorePassword (a PKCS12 key store).
 */
public class RDSStandInServer {
	private static final byte[] PASSWORD_KEY = "RDS-stand-in".getBytes(StandardCharsets.US_ASCII);
	private static final String AUTH_FAILURE = "Unable to authenticate on the RDS server using the current security information.";

	private final Map<String, Connection> datasources = new TreeMap<String, Connection>(String.CASE_INSENSITIVE_ORDER);
	private final String user = System.getProperty("rds.user", "admin");
	private final String password = System.getProperty("rds.password", "admin");

	public static void main(String[] args) throws Exception {
		RDSStandInServer server = new RDSStandInServer();
		server.seed();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("rds.port", 8500)), 0);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("RDS stand-in server on http://127.0.0.1:" + http.getAddress().getPort());
		String keystore = System.getProperty("rds.keystore");
		if (keystore != null) {
			char[] secret = System.getProperty("rds.keystorePassword", "changeit").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				keys.load(in, secret);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, secret);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("rds.sslPort", 8543)), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", server::handle);
			https.start();
			System.out.println("RDS stand-in server on https://127.0.0.1:" + https.getAddress().getPort());
		}
	}

	/** Creates one in-memory Derby database a datasource and runs its part of seed.sql. */
	void seed() throws Exception {
		String script;
		try (InputStream in = RDSStandInServer.class.getResourceAsStream("seed.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Connection current = null;
		StringBuilder statement = new StringBuilder();
		for (String line : script.split("\n")) {
			if (line.startsWith("-- datasource: ")) {
				String name = line.substring("-- datasource: ".length()).trim();
				current = DriverManager.getConnection("jdbc:derby:memory:" + name + ";create=true");
				datasources.put(name, current);
			} else if (!line.startsWith("--")) {
				statement.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String sql = statement.toString().trim();
					try (Statement st = current.createStatement()) {
						st.execute(sql.substring(0, sql.length() - 1));
					}
					statement.setLength(0);
				}
			}
		}
	}

	void handle(HttpExchange exchange) {
		byte[] reply;
		try {
			String path = exchange.getRequestURI().getPath();
			String command = path.substring(path.lastIndexOf("/rds/") + "/rds/".length());
			List<String> items = parse(exchange.getRequestBody().readAllBytes());
			reply = encode(answer(command, items));
		} catch (Exception e) {
			reply = error(e);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, reply.length);
			out.write(reply);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The request items: all but the last two are the command's arguments, then user and password. */
	List<String> answer(String command, List<String> items) throws Exception {
		if (items.size() < 2) {
			throw new IllegalArgumentException("The request for " + command + " has no credentials.");
		}
		boolean authenticated = user.equals(items.get(items.size() - 2)) && password.equals(decodePassword(items.get(items.size() - 1)));
		List<String> args = items.subList(0, items.size() - 2);
		if (command.equals("DEFAULT")) {
			List<String> login = new ArrayList<String>();
			login.add("RDS stand-in server");
			login.add(System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
			login.add(System.getProperty("rds.version", "RDS stand-in server 1.0"));
			login.add(authenticated ? "1" : "0");
			return login;
		}
		if (!authenticated) {
			throw new SecurityException(AUTH_FAILURE);
		}
		if (!command.equals("DBFUNCS") || args.size() < 2) {
			throw new IllegalArgumentException("Unknown RDS command: " + command);
		}
		String action = args.get(1);
		if (action.equals("DSNINFO")) {
			List<String> rows = new ArrayList<String>();
			for (Map.Entry<String, Connection> dsn : datasources.entrySet()) {
				rows.add(row(dsn.getKey(), dsn.getValue().getMetaData().getDatabaseProductName()));
			}
			return rows;
		}
		if (action.equals("SUPPORTEDCOMMANDS")) {
			List<String> rows = new ArrayList<String>();
			for (String name : ACTIONS) {
				rows.add(row(name));
			}
			return rows;
		}
		String dsnName = decode(args.get(0));
		if (dsnName.endsWith(";;;")) {
			dsnName = dsnName.substring(0, dsnName.length() - 3);
		}
		Connection db = datasources.get(dsnName);
		if (db == null) {
			throw new IllegalArgumentException("The datasource " + dsnName + " is not known to this RDS server.");
		}
		DatabaseMetaData meta = db.getMetaData();
		String sub = args.size() > 2 ? decode(args.get(2)) : "";
		String schema = sub.contains(".") ? sub.substring(0, sub.lastIndexOf('.')) : null;
		String table = sub.substring(sub.lastIndexOf('.') + 1);
		switch (action) {
		case "TABLEINFO":
			return rows(meta.getTables(null, null, "%", null), 4, false);
		case "COLUMNINFO":
			return rows(meta.getColumns(null, schema, table, "%"), 0, false);
		case "PRIMARYKEYS":
			return rows(meta.getPrimaryKeys(null, schema, table), 0, false);
		case "EXPORTEDKEYS":
			return rows(meta.getExportedKeys(null, schema, table), 0, false);
		case "IMPORTEDKEYS":
			return rows(meta.getImportedKeys(null, schema, table), 0, false);
		case "DBDESCRIPTION":
			return List.of(row(meta.getDatabaseProductName(), meta.getDatabaseProductVersion(), meta.getDriverName(), meta.getDriverVersion()));
		case "SQLMETADATA":
			try (PreparedStatement ps = db.prepareStatement(sub)) {
				ResultSetMetaData md = ps.getMetaData();
				List<String> rows = new ArrayList<String>();
				for (int i = 1; md != null && i <= md.getColumnCount(); i++) {
					rows.add(row(md.getColumnLabel(i), md.getColumnTypeName(i), String.valueOf(md.getPrecision(i)), String.valueOf(md.isNullable(i))));
				}
				return rows;
			}
		case "SQLSTMNT":
			try (Statement st = db.createStatement()) {
				if (st.execute(sub)) {
					return rows(st.getResultSet(), 0, true);
				}
				return List.of(row("Rows affected"), row(String.valueOf(st.getUpdateCount())));
			}
		default:
			throw new IllegalArgumentException("Unknown database action: " + action);
		}
	}

	private static final String[] ACTIONS = { "DSNINFO", "TABLEINFO", "COLUMNINFO", "PRIMARYKEYS", "EXPORTEDKEYS", "IMPORTEDKEYS", "SQLSTMNT", "SQLMETADATA", "SUPPORTEDCOMMANDS", "DBDESCRIPTION" };

	/** Each row of the result set as an item; with labels, a first item of the column labels. */
	private static List<String> rows(ResultSet rs, int columns, boolean labels) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (rs) {
			int count = columns > 0 ? columns : rs.getMetaData().getColumnCount();
			String[] fields = new String[count];
			if (labels) {
				for (int i = 0; i < count; i++) {
					fields[i] = rs.getMetaData().getColumnLabel(i + 1);
				}
				rows.add(row(fields));
			}
			while (rs.next()) {
				for (int i = 0; i < count; i++) {
					fields[i] = rs.getString(i + 1);
				}
				rows.add(row(fields));
			}
		}
		return rows;
	}

	/** Quoted, comma-separated fields; a null field is an empty one. */
	static String row(String... fields) {
		StringBuilder row = new StringBuilder();
		for (String field : fields) {
			row.append(row.length() > 0 ? "," : "").append('"').append(field == null ? "" : field).append('"');
		}
		return row.toString();
	}

	static List<String> parse(byte[] body) {
		List<String> items = new ArrayList<String>();
		int colon = indexOf(body, 0);
		int count = Integer.parseInt(new String(body, 0, colon, StandardCharsets.US_ASCII).trim());
		int start = colon + 1;
		for (int i = 0; i < count; i++) {
			colon = indexOf(body, start);
			int len = Integer.parseInt(new String(body, start, colon - start, StandardCharsets.US_ASCII));
			items.add(new String(body, colon + 1, len, StandardCharsets.UTF_8));
			start = colon + 1 + len;
		}
		return items;
	}

	private static int indexOf(byte[] bytes, int start) {
		for (int i = start; i < bytes.length; i++) {
			if (bytes[i] == ':') {
				return i;
			}
		}
		throw new IllegalArgumentException("Malformed RDS request");
	}

	static byte[] encode(List<String> items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes((items.size() + ":").getBytes(StandardCharsets.US_ASCII));
		for (String item : items) {
			byte[] bytes = item.getBytes(StandardCharsets.UTF_8);
			out.writeBytes((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
			out.writeBytes(bytes);
		}
		return out.toByteArray();
	}

	static byte[] error(Exception e) {
		return ("-1:" + e.getMessage()).getBytes(StandardCharsets.UTF_8);
	}

	static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	static String decodePassword(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)(Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ PASSWORD_KEY[i % PASSWORD_KEY.length]);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
