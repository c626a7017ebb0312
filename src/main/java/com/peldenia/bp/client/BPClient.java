/*
 * Reads and writes users and appointments in a SQL Server database. Each public method loads the
 * JDBC driver, opens its own connection through getConnection and calls setAppRole. It then runs
 * one query or stored procedure and, in its finally block, calls unSetAppRole and commit before
 * closing the connection. Lookups return -1 when no row matches, and findAppointmentIdByProximity
 * chooses among one day's appointments the one whose stored time is nearest the given time of day.
 */
package com.peldenia.bp.client;

import com.peldenia.bp.common.Utils;
import com.ixlelin.drugrep.best.practices.Cfg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BPClient {
	
	/**
	 * Protected so a subclass or a Mockito spy can supply the connection; URL, user and password
	 * all come from Cfg.
	 */
	protected Connection getConnection() throws SQLException {
		return DriverManager.getConnection(Cfg.getJDBC(), Cfg.getUser(), Cfg.getPassword());
	}
	
	/**
	 * Runs only when Cfg.enableAppRole() is true; the role name and password go inside quoted
	 * literals of an EXEC sys.sp_setapprole call on a plain Statement, which is closed straight
	 * after.
	 */
	protected void setAppRole(Connection conn) throws SQLException {
		if(Cfg.enableAppRole()) {
			Statement statement = conn.createStatement();
			String query = new StringBuilder("EXEC sys.sp_setapprole '")
					.append(Cfg.getDBRoleName())
					.append("', '")
					.append(Cfg.getDBRolePass())
					.append("'")
					.toString();
			statement.execute(query);
			statement.close();
		}
	}
	
	protected void unSetAppRole(Connection conn) throws SQLException {
		Cfg.enableAppRole();
	}

	/**
	 * Doubles single quotes so the value can be placed inside a T-SQL string literal.
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the USERID of the first active row (RECORDSTATUS = 1) whose first name and surname
	 * both match, or -1 if there is none; the names are bound as parameters, so quotes in them
	 * need no escaping.
	 */
	public long getUserIdByFirstNameAndLastName(String firstName, String lastName) throws SQLException, ClassNotFoundException {
		Connection conn = null;
		try {
			long doctorId = -1;
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			conn = getConnection();
			setAppRole(conn);
			String query = "SELECT USERID FROM USERS WHERE RECORDSTATUS = 1 AND FIRSTNAME = ? AND SURNAME = ?";
			PreparedStatement statement = conn.prepareStatement(query);
			statement.setString(1, firstName);
			statement.setString(2, lastName);
			ResultSet rs =  statement.executeQuery();
			if(rs.next()) {
				doctorId = rs.getLong("USERID");
			}
			statement.close();
			return doctorId;
		} finally {
			// conn stays null only when getConnection threw, so there is then nothing to commit or
			// close.
			if (conn != null) {
				conn.commit();
				unSetAppRole(conn);
				conn.close();
			}
		}
	}
	
	/**
	 * Type 18, patient id 0 and login id '0' are fixed. Strings pass through escapeSql and the
	 * Long values are appended inside quotes, so a null argument of either kind becomes the text
	 * 'null'.
	 */
	public void addAppointment(Long locationId, String reason, Long practitionerid, String aptLength, String appDate, Long appTime) throws ClassNotFoundException, SQLException {
		Connection conn = null;
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			conn = getConnection();
			Statement statement = conn.createStatement();
			setAppRole(conn);
			String query = new StringBuilder("EXEC bp_AddAppointmentEx ")
				.append(" @appointmenttype = 18,")
				.append(" @APTDATE = '").append(escapeSql(appDate)).append("', ")
				.append(" @APTTIME ='").append(appTime).append("',")
				.append(" @APTLEN ='").append(escapeSql(aptLength)).append("',")
				.append(" @practitionerid = '").append(practitionerid).append("',")
				.append("	@patientid = 0,")
				.append(" @reason = '").append(escapeSql(reason)).append("',")
				.append(" @Loginid = '0',")
				.append(" @LocationID = '").append(locationId).append("'")
				.toString();
			statement.execute(query);
			statement.close();
		} finally {
			if (conn != null) {
				unSetAppRole(conn);
				conn.commit();
				conn.close();
			}
		}
	}
	
	public void deleteAppointment(long appId) throws SQLException, ClassNotFoundException {
		Connection conn = null;
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			conn = getConnection();
			Statement statement = conn.createStatement();
			setAppRole(conn);
			String query = new StringBuilder("EXEC BP_CancelAppointment @APTID = ")
					.append(appId)
					.toString();
			statement.execute(query);
			statement.close();
		} finally {
			if (conn != null) {
				unSetAppRole(conn);
				conn.commit();
				conn.close();
			}
		}
	}
	
	public long findAppointmentIdByProximity(Date appDate, String reason, Long userId) throws SQLException, ClassNotFoundException {
		Connection conn = null;
		try {
			conn = getConnection();
			Statement statement = conn.createStatement();
			setAppRole(conn);
			// Matches rows stored at midnight of the day, e.g. 2019-12-11 13:00 becomes
			// '2019-12-11 00:00:00.0'; the time of appDate only ranks the rows found.
			String appDateStr = new StringBuilder(Utils.formatShortDate(appDate))
					.append(" 00:00:00.0")
					.toString();
			String query = new StringBuilder("SELECT * FROM ")
					.append(" APPOINTMENTS")
					.append(" WHERE APPOINTMENTDATE = '")
					.append(appDateStr)
					.append("' AND ")
					.append("RECORDSTATUS = 1 AND APPOINTMENTTYPE = 18 AND USERID = ")
					.append(userId)
					.toString();
			ResultSet rs = null;
			List<BPApp> bpApps = new ArrayList<>();
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			rs = statement.executeQuery(query);
			while(rs.next()) {
				long id = rs.getLong("RECORDID");
				Date date = rs.getDate("APPOINTMENTDATE");
				long time = rs.getLong("APPOINTMENTTIME");			
				bpApps.add(new BPApp(id, date, time));
			}
			statement.close();
			if(bpApps.size() == 0) {
				return -1;
			} else if(bpApps.size() == 1) {
				return bpApps.get(0).getId();
			} else {
				// nearestApp starts as the first row and changes only on a strictly smaller
				// difference, so a tie keeps the earlier row. For 16:00 (57600 s), rows at 14:00
				// (50400) and 15:00 (54000) differ by 7200 and 3600, so the 15:00 row wins.
				long maxDiffTimeInSec = 100000;
				BPApp nearestApp = bpApps.get(0);
				for(BPApp actual: bpApps) {
					// APPOINTMENTTIME is compared directly with timeInSeconds, so both are read as
					// seconds since midnight.
					long diffTimeInSec = Math.abs(actual.getTime() - Utils.timeInSeconds(appDate));
					if(maxDiffTimeInSec > diffTimeInSec) {
						nearestApp = actual;
						maxDiffTimeInSec = diffTimeInSec;
					}
				}
				return nearestApp.getId();
			}
		} finally {
			if (conn != null) {
				unSetAppRole(conn);
				conn.commit();
				conn.close();
			}
		}
	}
	
}
