/*
 * Stand-in for an Ultra pole (a device), for trying the program on a machine without one. It is
 * not the pole's firmware: a small HTTPS server on this machine that answers the operations of
 * src/main/swagger/ultra-api.yaml with basic auth (admin / password, as Client sends them).
 *
 *   java stubs/UltraPole.java <port> <key store> <properties file> <log file>
 *
 * The properties file gives name, hostName, serialNumber, macAddress, hardwareVersion and
 * firmwareVersion; the log file gives the log lines "<epoch seconds> <type> <value>". Both are
 * read on each request. Sensor samples are generated. Firmware images are taken block by block;
 * after a reset the pole reports the version found at byte 24 of the last complete main
 * application image. stubs/make-files.sh makes the key store (pass phrase PASSWORD) and samples.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UltraPole {
	private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes(StandardCharsets.UTF_8));
	private static final int VERSION_OFFSET = 24;
	private static final int BLOCK_SIZE = 512;
	private static final int SAMPLES_PER_BLOCK = 8;

	/** An image being received: its declared size and the blocks stored so far. */
	private static class Image {
		final byte[] bytes;
		int blocks;

		Image(int size) {
			bytes = new byte[size];
		}
	}

	private final String propertiesFile;
	private final String logFile;
	private final Map<String, Image> images = new HashMap<>();
	private String currentMain;
	private String currentSlave;
	private String firmwareVersion;
	private String bootImage = "Application";
	private final Random random = new Random();
	private int sampleId;

	UltraPole(String propertiesFile, String logFile) {
		this.propertiesFile = propertiesFile;
		this.logFile = logFile;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: java stubs/UltraPole.java <port> <key store> <properties file> <log file>");
			System.exit(2);
		}
		char[] passphrase = "PASSWORD".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, passphrase);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, passphrase);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		UltraPole pole = new UltraPole(args[2], args[3]);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", pole::handle);
		server.start();
		System.out.println("Ultra pole stand-in listening on https://localhost:" + args[0]);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String response = "";
		try {
			if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
			} else {
				String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
				Map<String, String> query = query(exchange.getRequestURI());
				switch (route) {
				case "GET /system/properties":
					response = properties();
					break;
				case "GET /system/alertlevel":
					response = "{\"epoch\":" + System.currentTimeMillis() / 1000 + ",\"alertStatus\":0,\"signalStrength\":" + random.nextInt(100)
							+ ",\"locationZone\":0}";
					break;
				case "GET /logs/block":
					response = "{\"entries\":" + quote(log()) + "}";
					break;
				case "GET /sensor/samples":
					response = "{\"samples\":\"" + samples() + "\"}";
					break;
				case "PUT /system/software/reset":
					reset();
					break;
				case "PUT /boot/runimage/main":
					bootImage = query.get("image");
					System.out.println("Boot image set to " + bootImage);
					break;
				case "PUT /update/begin/main":
					currentMain = begin("main " + query.get("image"), query.get("size"));
					break;
				case "PUT /update/packet/main":
					packet(currentMain, body);
					break;
				case "PUT /update/begin/slave":
					currentSlave = begin("slave " + query.get("slave"), query.get("size"));
					break;
				case "PUT /update/packet/slave":
					packet(currentSlave, body);
					break;
				default:
					status = 404;
				}
			}
		} catch (RuntimeException e) {
			status = 400;
			response = quote(String.valueOf(e.getMessage()));
		}
		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<>();
		if (uri.getQuery() != null) {
			for (String pair : uri.getQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		return query;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private String properties() throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(propertiesFile)) {
			props.load(in);
		}
		if (firmwareVersion == null) {
			firmwareVersion = props.getProperty("firmwareVersion");
		}
		StringBuilder json = new StringBuilder("{");
		for (String key : new String[] { "name", "hostName", "serialNumber", "macAddress", "hardwareVersion" }) {
			json.append(quote(key)).append(':').append(quote(props.getProperty(key, ""))).append(',');
		}
		return json.append("\"firmwareVersion\":").append(quote(firmwareVersion)).append('}').toString();
	}

	private String log() throws IOException {
		String log = new String(Files.readAllBytes(Paths.get(logFile)), StandardCharsets.UTF_8).trim();
		return log.isEmpty() ? "LOG EMPTY" : log;
	}

	/** Samples "id s1 s2 s3 s4 comb", id and comb in hex, separated by "#". */
	private String samples() {
		StringBuilder samples = new StringBuilder();
		for (int i = 0; i < SAMPLES_PER_BLOCK; i++) {
			int wave = (int) (200 * Math.sin(sampleId / 20.0));
			int comb = 0;
			samples.append(i == 0 ? "" : "#").append(Integer.toHexString(sampleId++ & 0xffff));
			for (int channel = 0; channel < 4; channel++) {
				int value = 1000 + wave + random.nextInt(50);
				comb |= (value > 1150 ? 1 : 0) << channel;
				samples.append(' ').append(value);
			}
			samples.append(' ').append(Integer.toHexString(comb));
		}
		return samples.toString();
	}

	private String begin(String name, String size) {
		images.put(name, new Image(Integer.parseInt(size)));
		System.out.println("Receiving " + name + ", " + size + " bytes");
		return name;
	}

	private static final Pattern INDEX = Pattern.compile("\"index\"\\s*:\\s*(\\d+)");
	private static final Pattern PAYLOAD = Pattern.compile("\"payload\"\\s*:\\s*\"([0-9a-fA-F]*)\"");

	private void packet(String name, String body) {
		Image image = images.get(name);
		Matcher index = INDEX.matcher(body);
		Matcher payload = PAYLOAD.matcher(body);
		if (image == null || !index.find() || !payload.find()) {
			throw new IllegalArgumentException("No update begun, or no index and payload");
		}
		byte[] block = HexFormat.of().parseHex(payload.group(1));
		System.arraycopy(block, 0, image.bytes, Integer.parseInt(index.group(1)) * BLOCK_SIZE, block.length);
		image.blocks++;
		System.out.println(name + ": block " + index.group(1) + " stored (" + image.blocks + " blocks)");
	}

	/** Restarts: the main application received in full, if any, becomes the running firmware. */
	private void reset() {
		Image application = images.remove("main Application");
		if (application != null && application.blocks * BLOCK_SIZE >= application.bytes.length) {
			int end = VERSION_OFFSET;
			while (end < application.bytes.length && application.bytes[end] != 0) {
				end++;
			}
			firmwareVersion = new String(application.bytes, VERSION_OFFSET, end - VERSION_OFFSET, StandardCharsets.US_ASCII);
		}
		System.out.println("Reset: running " + bootImage + ", firmware version " + firmwareVersion);
	}
}
