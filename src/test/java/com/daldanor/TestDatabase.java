/*
 * Readies each test's working directory: copies the schema script from the project's base
 * directory so a new database can be built, then deletes every event and pole.
 */
package com.daldanor;

import com.daldanor.dao.manager.PoleDAOManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;

/** Tests run in target/test-work: this puts the schema there and empties the database. */
public final class TestDatabase {

	/**
	 * The copy comes first, since getInstance on a fresh directory builds the tables from this
	 * script; events go before poles because they hold a pole id.
	 */
	public static void fresh() throws Exception {
		Files.copy(Paths.get(System.getProperty("basedir"), "daldanor-sms.sql"), Paths.get("daldanor-sms.sql"),
				StandardCopyOption.REPLACE_EXISTING);
		try (Connection conn = PoleDAOManager.getInstance().getConnection();
				Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("DELETE FROM Events; DELETE FROM Pole");
		}
	}
}
