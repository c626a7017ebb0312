/*
 * Standalone connectivity check: loads the configuration, prints the JDBC URL and user with the
 * password masked, connects, and runs sp_setapprole whether or not Cfg.enableAppRole() is set,
 * unlike BPClient.setAppRole. Then it commits and closes; any failure leaves main as a
 * SQLException.
 */
package com.peldenia.bp.client;

import com.ixlelin.drugrep.best.practices.Cfg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseTest {

	public static void main(String[] args) throws SQLException {
		// Loaded before any Cfg getter below is read.
		Cfg.loadConfig();
		System.out.println(new StringBuilder("Connecting with database ").append(Cfg.getJDBC()).append("; User=").append(Cfg.getUser()).append("; Password=").append("****").toString());
		Connection conn = DriverManager.getConnection(Cfg.getJDBC(), Cfg.getUser(), Cfg.getPassword());
		System.out.println("Connected.");
		Statement statement = conn.createStatement();
		String query = new StringBuilder("EXEC sys.sp_setapprole '")
					.append(Cfg.getDBRoleName())
					.append("', '")
					.append(Cfg.getDBRolePass())
					.append("'")
					.toString();
		statement.execute(query);
		conn.commit();
		conn.close();

	}

}
