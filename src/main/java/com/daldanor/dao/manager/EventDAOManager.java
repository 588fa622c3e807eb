package com.daldanor.dao.manager;

import com.daldanor.client.model.LogData;
import com.daldanor.dao.Events;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventDAOManager extends DAOManager {
	private static EventDAOManager _instance = null;

	private EventDAOManager(String databaseURL) {
		super(databaseURL);
	}

	public static EventDAOManager getInstance() {
		if (_instance == null) {
			_instance = new EventDAOManager(DAOManager.getDBUrl());
		}
		return _instance;
	}

	/**
	 * The pole's events with from <= time <= to, oldest first. Timestamps are stored in seconds and
	 * compared in milliseconds, so both bounds are exact. A failed query gives an empty list.
	 */
	public List<Events> getEventsBetweenDates(int poleId, Date from, Date to) {
		String sql = "SELECT timestamp, eventType, eventValue FROM Events WHERE poleId = ? AND timestamp * 1000 BETWEEN ? AND ? ORDER BY timestamp ASC";
		List<Events> events = new ArrayList<>();
		try (Connection conn = this.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setInt(1, poleId);
			pstmt.setLong(2, from.getTime());
			pstmt.setLong(3, to.getTime());
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					events.add(new Events(rs.getInt("timestamp"), rs.getString("eventType"), rs.getString("eventValue")));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return events;
	}

	/**
	 * Stores a pole's log. An event already stored (same time, type and value) is skipped, so a log
	 * read twice is stored once. Returns how many events were new, or -1 if the write failed.
	 */
	public int createEvents(int poleId, List<LogData> logs) {
		String sql = "INSERT OR IGNORE INTO Events(poleId, timestamp, eventType, eventValue) VALUES(?,?,?,?)";
		try (Connection conn = this.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			conn.setAutoCommit(false);
			for (LogData log : logs) {
				pstmt.setInt(1, poleId);
				pstmt.setInt(2, log.getTimestamp());
				pstmt.setString(3, log.getEventType());
				pstmt.setString(4, log.getEventValue());
				pstmt.addBatch();
			}
			int added = 0;
			for (int count : pstmt.executeBatch()) {
				added += count;
			}
			conn.commit();
			return added;
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
