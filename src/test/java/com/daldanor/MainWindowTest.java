/*
 * Drives the real main window against a local HTTPS pole and an emptied SQLite database, pressing
 * buttons through Fx and checking labels, stored rows and written files. Each test empties the
 * database and starts its own pole on a new port, while the window is shared, opened once by
 * Fx.window(), so controller state such as the selected pole carries over between tests. Waits
 * poll a label until the background work reports; the assertions after them check what it left
 * behind.
 */
package com.daldanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldanor.dao.Events;
import com.daldanor.dao.Pole;
import com.daldanor.dao.manager.EventDAOManager;
import com.daldanor.dao.manager.PoleDAOManager;
import com.daldanor.log.LogExporter;
import com.daldanor.log.LogFormatter;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.chart.LineChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainWindowTest {
	/** The pole account that the build sets in the environment (ULTRA_USERNAME, ULTRA_PASSWORD). */
	private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("tester:test-secret".getBytes(StandardCharsets.UTF_8));
	private TestPole pole;
	private Stage window;

	@BeforeEach
	void setUp() throws Exception {
		// fresh copies the schema script before the first manager instance exists, so that
		// instance can create the tables; the pole comes before the window, whose SSL setup reads
		// the certificate files.
		TestDatabase.fresh();
		pole = new TestPole();
		window = Fx.window();
	}

	@AfterEach
	void tearDown() {
		// Stops this test's pole; the shared window stays open.
		pole.close();
	}

	/**
	 * Reverse order puts children before their parents, so each directory is empty when it is
	 * deleted; a missing path is ignored.
	 */
	static void deleteTree(String path) throws Exception {
		if (Files.exists(Paths.get(path))) {
			try (Stream<Path> files = Files.walk(Paths.get(path))) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	@Test
	void windowOpensWithTitleIconAndEveryJobsControls() {
		assertEquals("Daldanor SMS", window.getTitle());
		assertEquals(1, window.getIcons().size());
		for (String id : new String[] { "hostField", "connectButton", "disconnectButton", "poleList", "deleteButton", "downloadLogButton", "exportFrom",
				"exportTo", "formatBox", "exportButton", "openFolderButton", "keyField", "findButton", "checkUpdatesButton", "updateFirmwareButton",
				"sensorChart", "sensorStartButton", "sensorStopButton", "statusLabel", "progressBar" }) {
			assertNotNull(Fx.lookup(window, id), id);
		}
		// initialize sets the end date to today.
		assertEquals(LogExporter.NOW_LOCAL_DATE(), ((DatePicker) Fx.lookup(window, "exportTo")).getValue());
	}

	@Test
	void connectingShowsAndRecordsThePole() throws Exception {
		Fx.connect(window, pole);

		// The stored row comes from the pole's /system/properties answer.
		Pole stored = PoleDAOManager.getInstance().getPoleByMacAddress(TestPole.MAC);
		assertEquals("Gate 7", stored.getPoleName());
		assertEquals("2.4.37", stored.getFirmwareVersion());
		assertTrue(Fx.text(window, "poleDetails").contains("MAC address: 00:1A:2B:3C:4D:5E"));
		// The history line holds the host as typed and client.getIp(), which are the same here.
		assertTrue(Files.readAllLines(Paths.get("connection_history")).contains(pole.host() + " " + pole.host()));
		ListView<Pole> poles = Fx.lookup(window, "poleList");
		// The pole written by readPole must also be the one selected in the list.
		assertEquals(stored.getId(), Fx.call(() -> poles.getSelectionModel().getSelectedItem().getId()));
		assertEquals(AUTHORIZATION, pole.authorization);
	}

	@Test
	void anUnreachableHostShowsAnError() throws Exception {
		// Port 1 on this machine is expected to have no listener, so the connection fails.
		Fx.setText(window, "hostField", "localhost:1");
		Fx.fire(window, "connectButton");
		Fx.waitFor(() -> Fx.text(window, "statusLabel").startsWith("Unable to connect to localhost:1"), 20);
		assertTrue(Fx.text(window, "statusLabel").startsWith("Unable to connect to localhost:1"));
		assertEquals("Not connected", Fx.text(window, "connectionLabel"));
	}

	@Test
	void aHostThatThePolesCertificateDoesNotNameIsRefused() throws Exception {
		String host = pole.host().replace("localhost", "127.0.0.1");
		Fx.setText(window, "hostField", host);
		Fx.fire(window, "connectButton");
		Fx.waitFor(() -> Fx.text(window, "statusLabel").startsWith("Unable to connect to " + host), 20);
		assertTrue(Fx.text(window, "statusLabel").startsWith("Unable to connect to " + host));
		assertTrue(pole.requests.isEmpty());
	}

	@Test
	void disconnectingClosesTheConnection() throws Exception {
		Fx.connect(window, pole);
		Fx.fire(window, "disconnectButton");
		// The disconnect sends one more properties request after the one of the connect.
		Fx.waitFor(() -> pole.requests.size() > 1, 10);
		assertEquals("Disconnected", Fx.text(window, "connectionLabel"));
		assertEquals("GET /system/properties", pole.requests.get(1));
		Thread.sleep(1000); // the disconnect sets the account again once that request is answered
		Fx.connect(window, pole);
		assertEquals(AUTHORIZATION, pole.authorization);
	}

	@Test
	void deleteRemovesTheSelectedPole() throws Exception {
		Fx.connect(window, pole);
		// Connecting left the pole selected; onDeletePole runs on the JavaFX thread and fire waits
		// for it, so the checks below need no wait.
		Fx.fire(window, "deleteButton");
		assertNull(PoleDAOManager.getInstance().getPoleByMacAddress(TestPole.MAC));
		assertTrue(Fx.call(() -> ((ListView<?>) Fx.lookup(window, "poleList")).getItems().isEmpty()));
	}

	@Test
	void aDownloadedLogIsStoredOnceAndExportedAsCsvAndPdf() throws Exception {
		// Emptied first so that the count of two files below counts only this export.
		deleteTree("Export");
		long now = System.currentTimeMillis() / 1000;
		// Three entries 30, 25 and 20 seconds ago, inside the range from yesterday to today that
		// is set before the export.
		pole.logEntries = (now - 30) + " 15 0100\n" + (now - 25) + " 00 0305\n" + (now - 20) + " 15 0000";
		Fx.connect(window, pole);
		Fx.fire(window, "downloadLogButton");
		Fx.waitForText(window, "statusLabel", "Log downloaded: 3 events, 3 new", 20);
		Fx.fire(window, "downloadLogButton");
		// The same log read again adds nothing: 3 events, 0 new.
		Fx.waitForText(window, "statusLabel", "Log downloaded: 3 events, 0 new", 20);
		int poleId = PoleDAOManager.getInstance().getPoleByMacAddress(TestPole.MAC).getId();
		// From the epoch to now covers every stored event.
		List<Events> events = EventDAOManager.getInstance().getEventsBetweenDates(poleId, new Date(0), new Date());
		assertEquals(3, events.size());

		Fx.call(() -> {
			((DatePicker) Fx.lookup(window, "exportFrom")).setValue(LocalDate.now().minusDays(1));
			((ComboBox<String>) Fx.lookup(window, "formatBox")).setValue("CSV and PDF");
			return null;
		});
		Fx.fire(window, "exportButton");
		Fx.waitForText(window, "statusLabel", "Export complete: 3 records", 30);

		File[] files = new File("Export").listFiles();
		assertEquals(2, files.length);
		// The CSV starts with the MAC in colon form, a blank line and the header, then one line
		// per event, oldest first as the query returns them.
		List<String> csv = new ArrayList<>(List.of("MAC address,00:1A:2B:3C:4D:5E", "", "Time,Event"));
		String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(pathEndingWith(files, ".pdf")), 1);
		for (Events event : events) {
			csv.add(LogFormatter.generateLogMessage(event, ","));
			assertTrue(pdf.contains(LogFormatter.generateLogMessage(event, " ")), pdf);
		}
		assertEquals(csv, Files.readAllLines(Paths.get(pathEndingWith(files, ".csv"))));
	}

	@Test
	void logDownloadSkipsTheEmptyMarkerAndMalformedLines() throws Exception {
		// Of four lines only the second has exactly time, type and value; the marker, the line
		// with two fields and the one with four are skipped, so 1 event is stored.
		pole.logEntries = "LOG EMPTY\n1700000000 01 0264\n1700000001 15\n1700000002 00 0305 00";
		Fx.connect(window, pole);
		Fx.fire(window, "downloadLogButton");
		Fx.waitForText(window, "statusLabel", "Log downloaded: 1 events, 1 new", 20);
		int poleId = PoleDAOManager.getInstance().getPoleByMacAddress(TestPole.MAC).getId();
		Events stored = EventDAOManager.getInstance().getEventsBetweenDates(poleId, new Date(0), new Date()).get(0);
		assertEquals(List.of(1700000000, "01", "0264"), List.of(stored.getTimestamp(), stored.getEventType(), stored.getEventValue()));
	}

	@Test
	void sensorReadingRecordsEveryRowAndFeedsTheRawAndSmoothedSeries() throws Exception {
		deleteTree("Recordings");
		Fx.connect(window, pole);
		Fx.fire(window, "sensorStartButton");
		LineChart<Number, Number> chart = Fx.lookup(window, "sensorChart");
		// Waits until series 1 has its first point, then stops recording.
		Fx.waitFor(() -> Fx.call(() -> !chart.getData().get(1).getData().isEmpty()), 20);
		Fx.fire(window, "sensorStopButton");

		File[] recordings = new File("Recordings").listFiles();
		assertTrue(recordings[0].getName().startsWith(TestPole.HOST_NAME + " "));
		List<String> rows = Files.readAllLines(recordings[0].toPath());
		// The hex sample ids and the last field are written as decimal: a, b, c become 10, 11, 12
		// and f becomes 15.
		assertEquals(List.of("id\ts1\ts2\ts3\ts4\tcomb", "10\t1\t2\t3\t4\t15", "11\t5\t6\t7\t8\t0", "12\t1\t1\t1\t1\t1"), rows.subList(0, 4));
		// Series 0 holds the sum of the four sensors per sample: 1+2+3+4 = 10, 5+6+7+8 = 26,
		// 1+1+1+1 = 4.
		assertEquals(List.of(10.0, 26.0, 4.0), Fx.call(() -> chart.getData().get(0).getData().stream().limit(3).map(d -> d.getYValue().doubleValue())
				.collect(Collectors.toList())));
		// Series 1's first point is the smoothed value, expected as 80 / 6 ≈ 13.33.
		assertEquals(80 / 6.0, Fx.call(() -> chart.getData().get(1).getData().get(0).getYValue().doubleValue()), 1e-9);
	}

	private static String pathEndingWith(File[] files, String end) {
		// Throws if no file has that ending, which fails the test.
		return Stream.of(files).map(File::getPath).filter(p -> p.endsWith(end)).findFirst().orElseThrow();
	}
}
