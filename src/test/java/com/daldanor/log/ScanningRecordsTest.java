/*
 * Loads scanning-records.sql into a fresh database and connects the window once through a
 * TestPole, closed straight after. It then selects the pole with ScanningRecordTest.poleID. Each
 * key in ScanningRecordTest.codes is typed and searched, and the first line shown must name the
 * matching entry of ScanningRecordTest.results.
 */
package com.daldanor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daldanor.Fx;
import com.daldanor.TestDatabase;
import com.daldanor.TestPole;
import com.daldanor.dao.Pole;
import com.daldanor.dao.manager.PoleDAOManager;

import java.sql.Connection;
import java.sql.Statement;

import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Job 7 through the window, on the test data of ScanningRecordTest, against its own arrays. */
class ScanningRecordsTest {

	/**
	 * Types the key, fires the search and returns the whole result text, whose first line names
	 * the result and whose further lines list screening times.
	 */
	private static String find(Stage window, String key) {
		Fx.setText(window, "keyField", key);
		Fx.fire(window, "findButton");
		return Fx.text(window, "scanResult");
	}

	@Test
	void everyKeyShowsTheResultThatScanningRecordTestExpects() throws Exception {
		TestDatabase.fresh();
		try (Connection conn = PoleDAOManager.getInstance().getConnection();
				Statement stmt = conn.createStatement()) {
			// The script runs as one statement batch, read from the test resources and decoded
			// with the platform's default charset.
			stmt.executeUpdate(new String(getClass().getResourceAsStream("/scanning-records.sql").readAllBytes()));
		}
		Stage window = Fx.window();
		try (TestPole pole = new TestPole()) {
			Fx.connect(window, pole);
		}
		ListView<Pole> poles = Fx.lookup(window, "poleList");
		Fx.call(() -> {
			// The pole is matched by id, because the list holds Pole objects.
			poles.getItems().stream().filter(p -> p.getId() == ScanningRecordTest.poleID).forEach(poles.getSelectionModel()::select);
			return null;
		});

		for (int i = 0; i < ScanningRecordTest.codes.length; i++) {
			String shown = find(window, ScanningRecordTest.codes[i]);
			// Only the first line is compared, since the lines after it vary with the records
			// found.
			assertEquals(ScanningRecordTest.results[i].name(), shown.split("\n")[0], ScanningRecordTest.codes[i]);
		}
		// Two full texts are checked as well: one detection with level and zone, and a key with
		// two records, listed oldest first.
		assertEquals("FOUND_DETECTION\nScreening time: 2022-04-11 13:09:45, Level 3 Zone 5", find(window, "56789"));
		assertEquals("FOUND_MULTIPLE_RECORDS\nScreening time: 2022-01-01 00:00:01, no detection\nScreening time: 2023-12-01 20:09:37, no detection",
				find(window, "00001"));
		assertEquals("INVALID_KEY", find(window, ""));
	}
}
