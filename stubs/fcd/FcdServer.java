// Stand-in for the FCD data server: sign-in token, mFCD.db download, picture types,
// observations and finds, map lists and map files, on 127.0.0.1.
package fcd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.sqlite.SQLiteDataSource;

/**
 * Paths: /token, /db/&lt;device id&gt;?Photo=&lt;type&gt;, /picturetypes, /opazanje, /nalaziste,
 * /maps/, /maps/&lt;key&gt;/, /maps/&lt;key&gt;/&lt;file&gt;. Picture type 0 gives no pictures, 1 the
 * first picture of each species, 2 all of them.
 */
public class FcdServer {

	static final File SQL = new File("stubs/fcd/mfcd.sql");
	static final String[][] PICTURE_TYPES = { { "0", "Bez slika" }, { "1", "Jedna slika po svojti" }, { "2", "Sve slike" } };
	static final String[][] MAPS = { { "sjeverni_velebit", "Sjeverni Velebit" }, { "medvednica", "Medvednica" },
			{ "neispravna", "Neispravna karta" } };
	static final String[][] MAP_FILES = { { "sjeverni_velebit.map", "sjeverni_velebit_1.tile", "sjeverni_velebit_2.tile" },
			{ "medvednica.map" }, { "../evil.map" } };
	static final String JSON = "application/json; charset=utf-8";
	static final String XML = "application/xml; charset=utf-8";

	static HttpServer server;
	static Set<String> tokens;
	static Set<Integer> opazanja;
	static int nextOpazanje;
	static int nextNalaziste;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("FCD stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Throws java.net.BindException if the port is taken; otherwise starts with no tokens and no ids given. */
	public static void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		tokens = new HashSet<String>();
		opazanja = new HashSet<Integer>();
		nextOpazanje = 1001;
		nextNalaziste = 5001;
		server.createContext("/", FcdServer::handle);
		server.start();
	}

	public static void stop() {
		server.stop(0);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/token")) {
			String password = field(read(ex), "password");
			if (password == null || password.isEmpty()) {
				status(ex, 401);
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(ex, 200, JSON, "{\"GetTokenResult\":\"" + token + "\"}");
		} else if (path.startsWith("/db/")) {
			int type = Integer.parseInt(ex.getRequestURI().getQuery().replace("Photo=", ""));
			if (type < 0 || type >= PICTURE_TYPES.length) {
				status(ex, 400);
				return;
			}
			send(ex, 200, "application/octet-stream", buildDb(type));
		} else if (path.equals("/picturetypes")) {
			String xml = "<arrayOfKeyValueOfintstring><list>";
			for (String[] t : PICTURE_TYPES) {
				xml += "<keyValueOfintstring><key>" + t[0] + "</key><value>" + t[1] + "</value></keyValueOfintstring>";
			}
			send(ex, 200, XML, xml + "</list></arrayOfKeyValueOfintstring>");
		} else if (path.equals("/opazanje")) {
			String body = read(ex);
			int id = -1;
			String msg = "";
			if (!tokens.contains(field(body, "Token"))) {
				msg = "Nepoznat token, potrebna je nova prijava.";
			} else {
				id = nextOpazanje++;
				opazanja.add(id);
			}
			send(ex, 200, JSON, "{\"SpremiOpazanjeResult\":{\"FCD_IdOpazanja\":" + id + ",\"Messages\":\"" + msg + "\"}}");
		} else if (path.equals("/nalaziste")) {
			String body = read(ex);
			int id = -1;
			String msg = "";
			String opazanje = field(body, "FCD_IdOpazanja");
			if (!tokens.contains(field(body, "Token"))) {
				msg = "Nepoznat token, potrebna je nova prijava.";
			} else if (!opazanja.contains(Integer.valueOf(opazanje))) {
				msg = "Nepoznato opažanje FCD_IdOpazanja=" + opazanje + ".";
			} else {
				id = nextNalaziste++;
			}
			send(ex, 200, JSON, "{\"SpremiNalazisteResult\":{\"FCD_IdNalazistaOp\":" + id + ",\"Messages\":\"" + msg + "\"}}");
		} else if (path.startsWith("/maps/")) {
			maps(ex, path.substring("/maps/".length()));
		} else {
			status(ex, 404);
		}
	}

	static void maps(HttpExchange ex, String rest) throws IOException {
		if (rest.isEmpty()) {
			String xml = "<arrayOfKeyValueOfstringstring><list>";
			for (String[] m : MAPS) {
				xml += "<keyValueOfstringstring><key>" + m[0] + "</key><value>" + m[1] + "</value></keyValueOfstringstring>";
			}
			send(ex, 200, XML, xml + "</list></arrayOfKeyValueOfstringstring>");
			return;
		}
		int m = MAPS.length - 1;
		while (m >= 0 && !rest.startsWith(MAPS[m][0] + "/")) {
			m--;
		}
		if (m < 0) {
			status(ex, 404);
			return;
		}
		String file = rest.substring(MAPS[m][0].length() + 1);
		List<String> files = Arrays.asList(MAP_FILES[m]);
		if (file.isEmpty()) {
			String xml = "<ArrayOfKeyValueOfstringstring>";
			for (String f : files) {
				xml += "<KeyValueOfstringstring><Key>" + f + "</Key><Value>" + mapFile(m, f).length + "</Value></KeyValueOfstringstring>";
			}
			send(ex, 200, XML, xml + "</ArrayOfKeyValueOfstringstring>");
		} else if (files.contains(file)) {
			send(ex, 200, "text/plain; charset=utf-8", mapFile(m, file));
		} else {
			status(ex, 404);
		}
	}

	/** A placeholder map file: 20 lines more for each later file of the map (about 1, 2, 3 KB). */
	static byte[] mapFile(int m, String file) {
		String s = "";
		for (int i = 0; i < 20 * (Arrays.asList(MAP_FILES[m]).indexOf(file) + 1); i++) {
			s += "Zamjenska datoteka karte " + MAPS[m][1] + ", " + file + ", redak " + i + "\n";
		}
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Builds mFCD.db from mfcd.sql in a temporary file, with the pictures the type asks for. */
	static byte[] buildDb(int type) throws IOException {
		File f = File.createTempFile("mFCD", ".db");
		SQLiteDataSource ds = new SQLiteDataSource();
		ds.setUrl("jdbc:sqlite:" + f.getPath());
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			s.executeUpdate(new String(Files.readAllBytes(SQL.toPath()), StandardCharsets.UTF_8));
			if (type == 0) {
				s.executeUpdate("DELETE FROM SlikaVrste");
			} else if (type == 1) {
				s.executeUpdate("DELETE FROM SlikaVrste WHERE IdSlikeVrste NOT IN (SELECT MIN(IdSlikeVrste) FROM SlikaVrste GROUP BY IdKlase)");
			}
			List<Integer> ids = new ArrayList<Integer>();
			ResultSet r = s.executeQuery("SELECT IdSlikeVrste FROM SlikaVrste");
			while (r.next()) {
				ids.add(r.getInt(1));
			}
			r.close();
			PreparedStatement p = c.prepareStatement("UPDATE SlikaVrste SET Thumb = ? WHERE IdSlikeVrste = ?");
			for (int id : ids) {
				p.setBytes(1, png(Color.HSBtoRGB(id / 7f, 0.6f, 0.8f)));
				p.setInt(2, id);
				p.executeUpdate();
			}
			p.close();
		} catch (java.sql.SQLException e) {
			throw new IOException(e);
		}
		byte[] b = Files.readAllBytes(f.toPath());
		f.delete();
		return b;
	}

	/** A 64 x 48 PNG of one colour. */
	static byte[] png(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[64 * 48];
		Arrays.fill(pixels, rgb);
		img.setRGB(0, 0, 64, 48, pixels, 0, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The raw value of a JSON member: a string's text (escapes kept) or a literal; null if absent. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]*))").matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	static String read(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static void status(HttpExchange ex, int code) throws IOException {
		ex.sendResponseHeaders(code, -1);
		ex.close();
	}
}
