/*
 * Stand-in for the update server, for trying the program on a machine without it. A plain HTTP
 * server on this machine, under /api/v1/, in the shape CloudAPI asks for:
 *
 *   java stubs/UpdateServer.java <port> <folder>
 *
 * checkUpdates answers JSON built from <folder>/versions (lines "name=version", as the program's
 * own versions file); Download, Release and Guide serve the folder's files:
 *   Download/Ultra/<v> -> Daldanor-Ultra-<v>.jar    Download/SMS/<v> -> Daldanor-SMS-<v>.exe
 *   Release/<Ultra|SMS>/<v> -> Daldanor-<Ultra|SMS>-<v>.pdf
 *   Guide/<Ultra|SMS>/<v> -> Daldanor-<Ultra|SMS>-Guide-<v>.pdf
 * A missing file or an unknown path answers 404. stubs/make-files.sh makes a sample folder.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class UpdateServer {
	private static final String BASE = "/api/v1/";

	private final Path folder;

	UpdateServer(Path folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/UpdateServer.java <port> <folder>");
			System.exit(2);
		}
		UpdateServer updates = new UpdateServer(Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext(BASE, updates::handle);
		server.start();
		System.out.println("Update server stand-in listening on http://localhost:" + args[0] + BASE);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
		byte[] response = null;
		String type = "application/octet-stream";
		if (path.length == 1 && path[0].equals("checkUpdates")) {
			response = checkUpdates().getBytes(StandardCharsets.UTF_8);
			type = "application/json";
		} else if (path.length == 3 && (path[1].equals("Ultra") || path[1].equals("SMS"))) {
			Path file = folder.resolve(fileName(path[0], path[1], path[2]));
			if (Files.isRegularFile(file)) {
				response = Files.readAllBytes(file);
			}
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + (response == null ? 404 : 200));
		if (response == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	private static String fileName(String kind, String item, String version) {
		switch (kind) {
		case "Download":
			return "Daldanor-" + item + "-" + version + (item.equals("Ultra") ? ".jar" : ".exe");
		case "Release":
			return "Daldanor-" + item + "-" + version + ".pdf";
		case "Guide":
			return "Daldanor-" + item + "-Guide-" + version + ".pdf";
		default:
			return "";
		}
	}

	private String checkUpdates() throws IOException {
		Properties v = new Properties();
		try (InputStream in = new FileInputStream(folder.resolve("versions").toFile())) {
			v.load(in);
		}
		return "{\"sms\":{\"version\":\"" + v.getProperty("sms") + "\"},"
				+ "\"ultra\":{\"version\":\"" + v.getProperty("ultra") + "\",\"versions\":[{\"gui\":\"" + v.getProperty("gui") + "\"},{\"main\":\""
				+ v.getProperty("main") + "\"}]},"
				+ "\"guides\":{\"SMS\":{\"version\":\"" + v.getProperty("smsGuide") + "\"},\"Ultra\":{\"version\":\"" + v.getProperty("ultraGuide")
				+ "\"}}}";
	}
}
