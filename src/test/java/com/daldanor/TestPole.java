package com.daldanor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A pole inside the tests: HTTPS on a free port of this machine, with a certificate that it writes
 * as root_cert.pem (and keys.jks) into the working directory. It answers with the fields below and
 * records every request as "METHOD path?query body".
 */
public final class TestPole implements AutoCloseable {
	public static final String MAC = "001A2B3C4D5E";
	public static final String HOST_NAME = "ultra-07";
	/** Three samples per block: ids a, b, c. */
	public static final String SAMPLES = "a 1 2 3 4 f#b 5 6 7 8 0#c 1 1 1 1 1";
	/** The key store pass phrase that the build sets for the program. */
	private static final String KEYS_PASSWORD = System.getenv("KEYS_PASSWORD");
	private static SSLContext ssl;

	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	public volatile String logEntries = "LOG EMPTY";
	/** The Authorization header of the last request. */
	public volatile String authorization;
	private final HttpsServer server;

	public TestPole() throws Exception {
		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(certificates()));
		server.createContext("/", this::handle);
		server.start();
	}

	public String host() {
		return "localhost:" + server.getAddress().getPort();
	}

	/** Makes the certificate once, before the window reads root_cert.pem and keys.jks. */
	static synchronized SSLContext certificates() throws Exception {
		if (ssl == null) {
			Files.deleteIfExists(Paths.get("keys.jks"));
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			keytool(keytool, "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost");
			keytool(keytool, "-exportcert", "-rfc", "-file", "root_cert.pem");
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream("keys.jks")) {
				keyStore.load(in, KEYS_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEYS_PASSWORD.toCharArray());
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
		}
		return ssl;
	}

	private static void keytool(String keytool, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(keytool, "-keystore", "keys.jks", "-storepass", KEYS_PASSWORD, "-alias", "pole"));
		command.addAll(List.of(args));
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new IOException("keytool failed: " + command);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		authorization = exchange.getRequestHeaders().getFirst("Authorization");
		requests.add(exchange.getRequestMethod() + " " + uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery())
				+ (body.isEmpty() ? "" : " " + body));
		String json = "";
		switch (uri.getPath()) {
		case "/system/properties":
			json = "{\"name\":\"Gate 7\",\"hostName\":\"" + HOST_NAME + "\",\"serialNumber\":\"SN7\",\"macAddress\":\"" + MAC
					+ "\",\"hardwareVersion\":\"437\",\"firmwareVersion\":\"2.4.37\"}";
			break;
		case "/logs/block":
			json = "{\"entries\":\"" + logEntries.replace("\n", "\\n") + "\"}";
			break;
		case "/sensor/samples":
			json = "{\"samples\":\"" + SAMPLES + "\"}";
			break;
		}
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
