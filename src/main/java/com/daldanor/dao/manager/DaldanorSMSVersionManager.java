/*
 * Reads the software and schema version numbers from the DaldanorSMS row with id 1, and lists the
 * .sql scripts in the sql/upgrades folder. One instance, built on first use, serves all callers,
 * and each query opens its own connection, which try-with-resources closes.
 */
package com.daldanor.dao.manager;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DaldanorSMSVersionManager extends DAOManager {
	private static DaldanorSMSVersionManager _instance = null;
	
	private DaldanorSMSVersionManager(String databaseURL) {

		super(databaseURL);

	}
	public static DaldanorSMSVersionManager getInstance(){
		if(_instance == null){
			_instance = new DaldanorSMSVersionManager(DAOManager.getDBUrl());
		}
		
		return _instance;
	}


	/**
	 * Returns null only when no row has id 1 or the query throws; a SQL NULL in the column yields
	 * 0, because getInt maps NULL to 0.
	 */
	public Integer getSoftwareVersion() {
		Integer softwareVersion = null;
		String sql = "SELECT softwareVersion FROM DaldanorSMS WHERE id = 1";

		try (Connection conn = this.getConnection();
				Statement stmt  = conn.createStatement();
				ResultSet rs    = stmt.executeQuery(sql)) {
			
			// loop through the result set
			while (rs.next()) {
				softwareVersion = rs.getInt("softwareVersion");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return softwareVersion;
	}

	public Integer getSchemaVersion() {
		Integer schemaVersion = null;
		String sql = "SELECT schemaVersion FROM DaldanorSMS WHERE id = 1";

		try (Connection conn = this.getConnection();
				Statement stmt  = conn.createStatement();
				ResultSet rs    = stmt.executeQuery(sql)) {
			
			// loop through the result set
			while (rs.next()) {
				schemaVersion = rs.getInt("schemaVersion");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return schemaVersion;
	}
	
	public void executeUpgradeScripts() {
		
		File dir = new File("sql" + File.separator + "upgrades");
		// The filter ignores case, so v2.SQL matches, and the folder path is relative to the
		// working directory.
		File[] files = dir.listFiles(new FilenameFilter() { 
		         @Override
		         public boolean accept(File dir, String filename)
		              { return filename.toLowerCase().endsWith(".sql"); }
		} );
		// A missing folder holds no scripts.
		if (files == null) {
			return;
		}
		// Only prints each name; listFiles promises no order.
		for (File file: files) {
			System.out.println(file.getName());
		}
		
		
	}
}
