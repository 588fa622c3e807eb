package com.daldanor.dao.manager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of the DAO managers: one SQLite database in the working directory, a new connection per
 * call. The first manager to open a database without tables runs the schema script on it.
 */
public class DAOManager {
	private static final String DB_FILE = "daldanor-sms.db";
	private static final String SQL_SCRIPT = "daldanor-sms.sql";

	private final String databaseURL;

	public DAOManager(String databaseURL) {
		this.databaseURL = databaseURL;
		createTablesIfNew();
	}

	public static String getDBUrl() {
		return "jdbc:sqlite:" + DB_FILE;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(databaseURL);
	}

	public void closeConnection(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void createTablesIfNew() {
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement()) {
			int tables;
			try (ResultSet rs = stmt.executeQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table'")) {
				tables = rs.next() ? rs.getInt(1) : 0;
			}
			if (tables == 0) {
				System.out.println("New database, running " + SQL_SCRIPT);
				stmt.executeUpdate(new String(Files.readAllBytes(Paths.get(SQL_SCRIPT))));
			}
		} catch (SQLException | IOException e) {
			e.printStackTrace();
		}
	}
}
