/*
 * Runs the window's update check and firmware update against an HTTP server started inside the
 * test. The server listens on the host, port and path of the updates.url property and answers from
 * the files map, keyed by the request path below that context path. setUp resets the database and
 * deletes the Updates folder, the unpacked bundle folder and the versions file. It then fills the
 * map, starts the server and opens a window connected to a TestPole. Tests change the map or
 * cutFile between checks to steer the next reply. The expected firmware traffic is rebuilt from
 * the same image arrays the bundle jar carries.
 */
package com.daldanor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 9 through the window, with the update server played inside the test on updates.url. */
class UpdatesTest {
	/**
	 * Top folder inside the bundle jar, and the folder the check is expected to unpack into the
	 * working directory; setUp deletes it.
	 */
	private static final String BUNDLE = "Daldanor-Ultra-8.0";
	/**
	 * Server reply naming sms 3.1, ultra 8.0 (gui 1.3.20, main 2.4.40) and guides 1.31 and 3.03.
	 * These versions match the file keys put in setUp and the image names inside bundleJar.
	 */
	private static final String CHECK_UPDATES = "{\"sms\":{\"version\":\"3.1\"},\"ultra\":{\"version\":\"8.0\",\"versions\":[{\"gui\":\"1.3.20\"},"
			+ "{\"main\":\"2.4.40\"}]},\"guides\":{\"SMS\":{\"version\":\"1.31\"},\"Ultra\":{\"version\":\"3.03\"}}}";
	/**
	 * Three blocks, 1536 bytes, the size the firmware test expects for main. Processor id 437
	 * matches the main/437 folder in the jar.
	 */
	private static final byte[] MAIN = image("437", "2.4.40", 3);
	/**
	 * Two blocks, 1024 bytes, the size expected for slave 5. GUI_ASSETS below is cut to 3 * 512 -
	 * 112 = 1424 bytes, the size expected for slave 6.
	 */
	private static final byte[] GUI_APP = image("001", "1.3.20", 2);
	/** Not a whole number of blocks: its last block is shorter. */
	private static final byte[] GUI_ASSETS = Arrays.copyOf(image("001", "1.3.20", 3), 3 * 512 - 112);

	/**
	 * A path with no key here gets a 404 with no body.
	 */
	private final Map<String, byte[]> files = new HashMap<>();
	private HttpServer updateServer;
	/** A file whose download the connection drops halfway through. */
	private volatile String cutFile;
	/**
	 * Records the requests the program sends to the pole; the firmware test reads them.
	 */
	private TestPole pole;
	private Stage window;

	@BeforeEach
	void setUp() throws Exception {
		TestDatabase.fresh();
		MainWindowTest.deleteTree("Updates");
		MainWindowTest.deleteTree(BUNDLE);
		// versions is a file the program writes; removing it keeps one test's recorded versions
		// out of the next.
		Files.deleteIfExists(Paths.get("versions"));
		files.put("checkUpdates", CHECK_UPDATES.getBytes(StandardCharsets.UTF_8));
		// Placeholder files whose body is their own path; the tests check only that they arrive,
		// not their content.
		for (String file : new String[] { "Download/SMS/3.1", "Release/SMS/3.1", "Guide/SMS/1.31", "Release/Ultra/8.0", "Guide/Ultra/3.03" }) {
			files.put(file, file.getBytes(StandardCharsets.UTF_8));
		}
		// The Ultra download is a real jar so that unpacking into BUNDLE can be checked byte for
		// byte.
		files.put("Download/Ultra/8.0", bundleJar());
		URL base = new URL(System.getProperty("updates.url"));
		updateServer = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		updateServer.createContext(base.getPath(), exchange -> {
			// Strips the context path, so a request for the base path plus Download/Ultra/8.0
			// looks up the key Download/Ultra/8.0.
			String file = exchange.getRequestURI().getPath().substring(base.getPath().length());
			byte[] body = files.get(file);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// A length of 0 in sendResponseHeaders selects chunked encoding. Writing half the body
			// and then throwing ends the exchange without a proper end, so the client reads a
			// truncated download.
			if (file.equals(cutFile)) {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body, 0, body.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("connection dropped");
			}
			// A length of -1 tells HttpServer there is no body, which is used for the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		updateServer.start();
		pole = new TestPole();
		window = Fx.window();
		Fx.connect(window, pole);
	}

	@AfterEach
	void tearDown() {
		// stop(0) returns without waiting for open exchanges to finish.
		updateServer.stop(0);
		pole.close();
	}

	/** Processor id at byte 5 and version at byte 24, as FirmwareFile reads them, in whole 512-byte blocks. */
	private static byte[] image(String processorId, String version, int blocks) {
		// The pattern i * 31 + blocks makes images of different block counts differ. For example,
		// with 3 blocks, byte 0 is 3 and byte 1 is 34.
		byte[] bytes = new byte[blocks * 512];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 31 + blocks);
		}
		// Copies exactly three bytes into positions 5 to 7, so processorId needs at least three
		// characters.
		System.arraycopy(processorId.getBytes(StandardCharsets.US_ASCII), 0, bytes, 5, 3);
		// The NUL ends the version string. For example, "2.4.40" plus NUL fills bytes 24 to 30.
		byte[] versionBytes = (version + "\0").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(versionBytes, 0, bytes, 24, versionBytes.length);
		return bytes;
	}

	private static byte[] bundleJar() throws Exception {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Closing the JarOutputStream writes the archive's central directory, so toByteArray is
		// read only after the try block.
		try (JarOutputStream out = new JarOutputStream(jar)) {
			// Entry names ending in a slash are directory entries, so the folder tree exists
			// before the images inside it.
			for (String dir : new String[] { "", "main/", "main/437/", "gui/", "gui/001/" }) {
				out.putNextEntry(new JarEntry(BUNDLE + "/" + dir));
			}
			Map<String, byte[]> images = Map.of("main/437/mainboard_application_2.4.40.bin", MAIN, "gui/001/gui_app_1.3.20.bin", GUI_APP,
					"gui/001/gui_assets_1.3.20.bin", GUI_ASSETS);
			for (Map.Entry<String, byte[]> image : images.entrySet()) {
				out.putNextEntry(new JarEntry(BUNDLE + "/" + image.getKey()));
				out.write(image.getValue());
			}
		}
		return jar.toByteArray();
	}

	private void checkForUpdates() throws InterruptedException {
		checkUpdatesUntil("Checking for update complete");
	}

	private void checkUpdatesUntil(String status) throws InterruptedException {
		// Clearing the label first means a status left over from an earlier check cannot satisfy
		// the wait.
		Fx.setText(window, "statusLabel", "");
		Fx.fire(window, "checkUpdatesButton");
		Fx.waitForText(window, "statusLabel", status, 60);
	}

	@Test
	void checkDownloadsAndUnpacksTheBundleThenFallsBackToTheVersionsFile() throws Exception {
		// With the server up, the check saves all six files under Updates, unpacks the bundle and
		// records ultra=8.0 in the versions file.
		checkForUpdates();

		assertEquals("Server: reachable", Fx.text(window, "serverStatusLabel"));
		assertEquals("SMS: 3.1 (up-to-date)", Fx.text(window, "smsVersionLabel"));
		assertEquals("Ultra: 8.0 (update available)", Fx.text(window, "ultraVersionLabel"));
		for (String file : new String[] { "SMS/Daldanor-SMS-3.1.exe", "SMS/Daldanor-SMS-3.1.pdf", "SMS/Daldanor-SMS-Guide-1.31.pdf",
				"Ultra/Daldanor-Ultra-8.0.jar", "Ultra/Daldanor-Ultra-8.0.pdf", "Ultra/Daldanor-Ultra-Guide-3.03.pdf" }) {
			assertTrue(Files.exists(Paths.get("Updates", file)), file);
		}
		assertArrayEquals(MAIN, Files.readAllBytes(Paths.get(BUNDLE, "main", "437", "mainboard_application_2.4.40.bin")));
		String versions = Files.readString(Paths.get("versions"));
		assertTrue(versions.contains("ultra=8.0"), versions);

		// Stopping the server first means the next check cannot reach it. Its Ultra version can
		// then come only from the edited versions file, as 7.9.
		updateServer.stop(0);
		Files.writeString(Paths.get("versions"), versions.replace("ultra=8.0", "ultra=7.9"));
		checkForUpdates();

		assertEquals("Server: unreachable", Fx.text(window, "serverStatusLabel"));
		assertEquals("Ultra: 7.9 (update available)", Fx.text(window, "ultraVersionLabel"));

		// A versions file cut short is not used; with no shipped Updates.jar here, nothing is left.
		Files.writeString(Paths.get("versions"), "sms=3.1\nultra=");
		checkUpdatesUntil("No local update available (failed)");
	}

	@Test
	void aBlankVersionsReplyAndADownloadCutHalfwayAreFailures() throws Exception {
		// The server reads the map on each request, so the change takes effect on the next check.
		// An empty JSON object carries no versions.
		files.put("checkUpdates", "{}".getBytes(StandardCharsets.UTF_8));
		checkUpdatesUntil("Unable to read the latest versions from the server (failed)");

		files.put("checkUpdates", CHECK_UPDATES.getBytes(StandardCharsets.UTF_8));
		// cutFile is volatile, so the server's handler thread sees this write.
		cutFile = "Download/Ultra/8.0";
		checkUpdatesUntil("Failed to download ultra (failed)");
		// A cut download must not leave a partial jar under Updates.
		assertTrue(Files.notExists(Paths.get("Updates", "Ultra", "Daldanor-Ultra-8.0.jar")));

		cutFile = null;
		checkForUpdates();
		// After the failure, the next uncut check stores the whole jar, identical to what the
		// server served.
		assertArrayEquals(files.get("Download/Ultra/8.0"), Files.readAllBytes(Paths.get("Updates", "Ultra", "Daldanor-Ultra-8.0.jar")));
	}

	@Test
	void firmwareUpdateSendsEveryBlockOfTheThreeImagesInOrder() throws Exception {
		checkForUpdates();
		// Dropping the requests made during the check leaves only those sent by the firmware
		// update.
		pole.requests.clear();

		Fx.fire(window, "updateFirmwareButton");
		Fx.waitForText(window, "statusLabel", "Full system update complete", 300);

		String reset = "PUT /system/software/reset?reset=true";
		// Main goes first: boot the Updater image, reset, begin with 1536 bytes and send packets
		// as slave 255. Then boot back to Application and reset. Each GUI image follows with its
		// own begin and a reset after its packets.
		List<String> expected = new ArrayList<>(List.of("PUT /boot/runimage/main?image=Updater", reset, "PUT /update/begin/main?image=Application&size=1536"));
		expected.addAll(packets("main", 255, MAIN));
		expected.addAll(List.of("PUT /boot/runimage/main?image=Application", reset, "PUT /update/begin/slave?slave=5&size=1024"));
		expected.addAll(packets("slave", 5, GUI_APP));
		expected.addAll(List.of(reset, "PUT /update/begin/slave?slave=6&size=1424"));
		expected.addAll(packets("slave", 6, GUI_ASSETS));
		expected.add(reset);
		// GET requests are filtered out, so only the order of the writes is compared.
		assertEquals(expected, pole.requests.stream().filter(r -> r.startsWith("PUT")).collect(Collectors.toList()));
		assertEquals("Ultra: 8.0 (up-to-date)", Fx.text(window, "ultraVersionLabel"));
	}

	private static List<String> packets(String board, int slave, byte[] image) {
		List<String> packets = new ArrayList<>();
		// One packet per 512-byte block, starting at index 0. For GUI_ASSETS of 1424 bytes, the
		// starts are 0, 512 and 1024, giving three packets, and the last one holds 400 bytes.
		for (int index = 0; index * 512 < image.length; index++) {
			// HexFormat.of() writes lowercase hex with no separators. The JSON below has no
			// spaces, so the comparison is exact text.
			String payload = HexFormat.of().formatHex(image, index * 512, Math.min((index + 1) * 512, image.length));
			packets.add("PUT /update/packet/" + board + " {\"slave\":" + slave + ",\"index\":" + index + ",\"payload\":\"" + payload + "\"}");
		}
		return packets;
	}
}
