/*
 * Runs the DAO managers against a fresh test database before each test. The tests cover a pole's
 * life from creation through lookup by MAC, update and deletion, and an upgrade-script run with no
 * sql/upgrades folder. They also cover range queries over stored events and skipping a log that
 * was already stored.
 */
package com.daldanor.dao.manager;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldanor.TestDatabase;
import com.daldanor.client.model.LogData;
import com.daldanor.dao.Events;
import com.daldanor.dao.Pole;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DAOManagerTest {

	@BeforeEach
	void setUp() throws Exception {
		TestDatabase.fresh();
	}

	@Test
	void poleIsCreatedFoundByMacUpdatedAndDeleted() {
		PoleDAOManager poles = PoleDAOManager.getInstance();
		// The MAC is stored as 12 hex digits without separators, and the lookup uses the same
		// form.
		Pole created = poles.createPole("Gate", "ultra-01", "SN1", "001A2B3C4D5E", "2.4.30");
		Pole found = poles.getPoleByMacAddress("001A2B3C4D5E");
		assertEquals(created.getId(), found.getId());

		found.setPoleName("Gate 2");
		found.setFirmwareVersion("2.4.37");
		assertEquals("Gate 2", poles.updatePole(found).getPoleName());
		Pole updated = poles.getPoleByMacAddress("001A2B3C4D5E");
		assertEquals("Gate 2", updated.getPoleName());
		assertEquals("2.4.37", updated.getFirmwareVersion());
		// A fresh database holds no poles, so the count is exactly the one created here.
		assertEquals(1, poles.getPoles().size());

		poles.deletePole(updated);
		assertNull(poles.getPoleByMacAddress("001A2B3C4D5E"));
		assertTrue(poles.getPoles().isEmpty());
	}

	@Test
	void aMissingUpgradeFolderListsNoScripts() throws Exception {
		Files.deleteIfExists(Paths.get("sql", "upgrades"));
		assertDoesNotThrow(() -> DaldanorSMSVersionManager.getInstance().executeUpgradeScripts());
	}

	@Test
	void rangeKeepsBothBoundsOfOnePoleOldestFirst() {
		EventDAOManager events = EventDAOManager.getInstance();
		// LogData timestamps are in seconds while Date takes milliseconds. Inserted newest first
		// to show the result is sorted.
		events.createEvents(1, List.of(new LogData(1001, "00", "0101"), new LogData(1000, "15", "0000"),
				new LogData(990, "15", "0100"), new LogData(989, "00", "0202")));
		events.createEvents(2, List.of(new LogData(995, "00", "0303")));

		// The bounds are 989.001 s and 1000 s. So 989 and 1001 fall outside, 1000 is kept as an
		// inclusive upper bound, and pole 2's 995 is excluded by the pole id.
		List<Events> found = events.getEventsBetweenDates(1, new Date(989_001), new Date(1_000_000));

		assertEquals(List.of(990, 1000), found.stream().map(Events::getTimestamp).collect(Collectors.toList()));
		assertEquals("0100", found.get(0).getEventValue());
	}

	@Test
	void aLogReadTwiceIsStoredOnce() {
		EventDAOManager events = EventDAOManager.getInstance();
		List<LogData> log = List.of(new LogData(100, "01", "0264"), new LogData(200, "02", "0050"));

		assertEquals(2, events.createEvents(1, log));
		// createEvents returns how many entries it stored, and entries already present are not
		// stored again.
		assertEquals(0, events.createEvents(1, log));
		assertEquals(2, events.getEventsBetweenDates(1, new Date(0), new Date(300_000)).size());
	}
}
