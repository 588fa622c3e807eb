/*
 * Stores and fetches pole records (name, host name, serial, MAC address, firmware version) in the
 * Pole table and turns each row into a Pole object. One instance, built on first use, serves all
 * callers. Each method opens a fresh connection from getConnection inside try-with-resources. SQL
 * errors are printed and become a null result, an empty or partial list, or nothing at all. Create
 * and update then look the row up a second time, so the Pole they return carries the values the
 * database holds, including the id.
 */
package com.daldanor.dao.manager;

import com.daldanor.dao.Pole;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PoleDAOManager extends DAOManager {
	private static PoleDAOManager _instance = null;
	

	private PoleDAOManager(String databaseURL) {

		super(databaseURL);
	}
	/**
	 * Created on the first call from DAOManager.getDBUrl(); later calls return the same object
	 * without rereading the URL.
	 */
	public static PoleDAOManager getInstance(){
		if(_instance == null){
			_instance = new PoleDAOManager(DAOManager.getDBUrl());
		}
		
		return _instance;
	}

	
	/**
	 * Returns null if the insert throws. Otherwise it returns the row found by macAddress, which
	 * carries the id the database assigned, or null if that lookup finds nothing.
	 */
	public Pole createPole(String poleName, String hostName, String poleSerial, String macAddress, String firmwareVersion) {
		String sql = "INSERT INTO Pole(poleName,hostName,poleSerial,macAddress,firmwareVersion) VALUES(?,?,?,?,?)";
		try (Connection conn = this.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, poleName);
			pstmt.setString(2, hostName);
			pstmt.setString(3, poleSerial);
			pstmt.setString(4, macAddress);
			pstmt.setString(5, firmwareVersion);

			pstmt.executeUpdate();
			this.closeConnection(conn);
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
			return null;
		}
		// If several rows share this MAC address, the lookup returns the last one it reads.
		return getPoleByMacAddress(macAddress);
	}
	
	/**
	 * A null id throws NullPointerException at intValue() before any query runs; an unknown id
	 * returns null.
	 */
	public Pole getPoleById(Integer id) {
		Pole dbPole = null;
		String sql = "SELECT id, poleName, hostName, poleSerial, macAddress, firmwareVersion FROM Pole WHERE id = " + id.intValue();

		try (Connection conn = this.getConnection();
				Statement stmt  = conn.createStatement();
				ResultSet rs    = stmt.executeQuery(sql)){
			
			// Each row overwrites dbPole, so with several matches the last row read wins.
			while(rs.next()) {
									 
					dbPole = new Pole(rs.getInt("id"), rs.getString("poleName"), rs.getString("hostName"), rs.getString("poleSerial"), rs.getString("macAddress"),rs.getString("firmwareVersion"));
				
			}
		}catch (SQLException e) {
		      e.printStackTrace();
		}
		
		return dbPole;
	}


	/**
	 * Matches poleName exactly through a bound parameter. Returns null when nothing matches or the
	 * query fails, and the last row read when several rows match.
	 */
	public Pole getPoleByName(String name) {
		Pole dbPole = null;
		String sql = "SELECT id, poleName, hostName, poleSerial, macAddress, firmwareVersion FROM Pole WHERE poleName = ?";

		try (Connection conn = this.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)){
			pstmt.setString(1, name);
			try (ResultSet rs = pstmt.executeQuery()) {
				while(rs.next()) {
									 
					dbPole = new Pole(rs.getInt("id"), rs.getString("poleName"), rs.getString("hostName"), rs.getString("poleSerial"), rs.getString("macAddress"),rs.getString("firmwareVersion"));
				
				}
			}
		}catch (SQLException e) {
		      e.printStackTrace();
		}
		
		return dbPole;
	}


	/**
	 * Same lookup rules as getPoleByName, keyed on hostName.
	 */
	public Pole getPoleByHostname(String hostName) {
		Pole dbPole = null;
		String sql = "SELECT id, poleName, hostName, poleSerial, macAddress, firmwareVersion FROM Pole WHERE hostName = ?";

		try (Connection conn = this.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)){
			pstmt.setString(1, hostName);
			try (ResultSet rs = pstmt.executeQuery()) {
				while(rs.next()) {
									 
					dbPole = new Pole(rs.getInt("id"), rs.getString("poleName"), rs.getString("hostName"), rs.getString("poleSerial"), rs.getString("macAddress"),rs.getString("firmwareVersion"));
				
				}
			}
		}catch (SQLException e) {
		      e.printStackTrace();
		}
		
		return dbPole;
	}


	public Pole getPoleByMacAddress(String macAddress) {
		Pole dbPole = null;
		String sql = "SELECT id, poleName, hostName, poleSerial, macAddress, firmwareVersion FROM Pole WHERE macAddress = ?";

		try (Connection conn = this.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)){
			pstmt.setString(1, macAddress);
			try (ResultSet rs = pstmt.executeQuery()) {
				// loop through the result set
				while(rs.next()) {
									 
					dbPole = new Pole(rs.getInt("id"), rs.getString("poleName"), rs.getString("hostName"), rs.getString("poleSerial"), rs.getString("macAddress"),rs.getString("firmwareVersion"));
				
				}
			}
		}catch (SQLException e) {
		      e.printStackTrace();
		}
		
		return dbPole;
	}

	/**
	 * Never returns null, and rows come sorted by poleName. A SQL error leaves whatever rows were
	 * added before it, so an empty list can also mean an error.
	 */
	public List<Pole> getPoles() {
		String sql = "SELECT id, poleName, hostName, poleSerial, macAddress, firmwareVersion FROM Pole ORDER BY poleName ASC";
		List<Pole> poleList = new ArrayList<Pole>();
		try (Connection conn = this.getConnection();
				Statement stmt  = conn.createStatement();
				ResultSet rs    = stmt.executeQuery(sql)){
			
			// loop through the result set
			while(rs.next()) {
				Pole dbPole = new Pole(rs.getInt("id"), rs.getString("poleName"), rs.getString("hostName"), rs.getString("poleSerial"), rs.getString("macAddress"), rs.getString("firmwareVersion"));
				poleList.add(dbPole);
			}
		}catch (SQLException e) {
		      e.printStackTrace();
		}
		
		return poleList;
	}
	
	/**
	 * All five columns are overwritten from pole's getters; its id, bound as parameter 6, selects
	 * the row and is itself never changed.
	 */
	public Pole updatePole(Pole pole) {
		String sql = "UPDATE Pole SET poleName = ? , hostName = ? ,poleSerial = ? ,macAddress = ? ,firmwareVersion = ? WHERE id = ?";
		Pole dbPole = null;
		try (Connection conn = this.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, pole.getPoleName());
			pstmt.setString(2, pole.getHostName());
			pstmt.setString(3, pole.getPoleSerial());
			pstmt.setString(4, pole.getMacAddress());
			pstmt.setString(5, pole.getFirmwareVersion());
			pstmt.setInt(6, pole.getId());

			pstmt.executeUpdate();
			this.closeConnection(conn);
			// The stored row is read back, so null means the update failed or no row has the id.
			dbPole = getPoleById(pole.getId());
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
		}
		
		return dbPole;
	}

	
	/**
	 * Deletes by id only; an id with no row deletes nothing and reports nothing, and a SQL error
	 * is only printed.
	 */
	public void deletePole(Pole pole) {
		String sql = "DELETE FROM Pole WHERE id = ?";
		try (Connection conn = this.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setInt(1, pole.getId());

			pstmt.executeUpdate();
			this.closeConnection(conn);
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
		}
	}

}
