/*
 * STAND-IN for the practice's SQL Server and its JDBC driver, which can't be had here. It is not
 * Microsoft's driver: it accepts the programs' jdbc:sqlserver://<host>\<instance>;databaseName=<db>
 * URLs and hands on to an embedded H2 file database target/standin/<db> (AUTO_SERVER on, so a
 * second process can look in), opened with the configured user and password. On first use it
 * creates USERS, APPOINTMENTS and APPROLES (the application roles and their passwords). Plain SQL
 * goes to H2 as it is; the three T-SQL calls of the programs are carried out on those tables:
 * bp_AddAppointmentEx inserts an active appointment, BP_CancelAppointment marks one no longer
 * active and sys.sp_setapprole fails unless APPROLES holds that role with that password.
 */
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS USERS (USERID BIGINT AUTO_INCREMENT PRIMARY KEY, FIRSTNAME VARCHAR(100),"
				+ " SURNAME VARCHAR(100), RECORDSTATUS INT DEFAULT 1)",
		"CREATE TABLE IF NOT EXISTS APPOINTMENTS (RECORDID BIGINT AUTO_INCREMENT PRIMARY KEY, APPOINTMENTDATE TIMESTAMP,"
				+ " APPOINTMENTTIME INT, APPOINTMENTLENGTH INT, APPOINTMENTTYPE INT, USERID BIGINT, PATIENTID BIGINT,"
				+ " REASON VARCHAR(255), LOGINID VARCHAR(50), LOCATIONID BIGINT, RECORDSTATUS INT)",
		"CREATE TABLE IF NOT EXISTS APPROLES (ROLENAME VARCHAR(128) PRIMARY KEY, PASSWORD VARCHAR(128))" };

	private static final String ADD_APPOINTMENT = "INSERT INTO APPOINTMENTS (APPOINTMENTTYPE, APPOINTMENTDATE,"
			+ " APPOINTMENTTIME, APPOINTMENTLENGTH, USERID, PATIENTID, REASON, LOGINID, LOCATIONID, RECORDSTATUS)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1)";
	/** The named arguments of bp_AddAppointmentEx, in the order of ADD_APPOINTMENT's parameters. */
	private static final String[] ADD_APPOINTMENT_ARGUMENTS = { "APPOINTMENTTYPE", "APTDATE", "APTTIME", "APTLEN",
			"PRACTITIONERID", "PATIENTID", "REASON", "LOGINID", "LOCATIONID" };

	private static final Pattern EXEC = Pattern.compile("\\s*EXEC\\s+([\\w.]+)(.*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ARGUMENT = Pattern.compile("(?:@(\\w+)\\s*=\\s*)?('(?:[^']|'')*'|\\?|[^,\\s]+)");
	private static final Pattern DATABASE_NAME = Pattern.compile("databaseName=([^;]+)", Pattern.CASE_INSENSITIVE);
	private static final Object DELEGATE = new Object();

	private interface Handler {
		/** Returns the result of the call, or DELEGATE to hand the call on to the wrapped object. */
		Object handle(String method, Object[] args) throws Exception;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Matcher databaseName = DATABASE_NAME.matcher(url);
		String h2Url = "jdbc:h2:./target/standin/" + (databaseName.find() ? databaseName.group(1) : "master")
				+ ";AUTO_SERVER=TRUE";
		Connection h2 = new org.h2.Driver().connect(h2Url, info);
		try (Statement statement = h2.createStatement()) {
			for (String table : SCHEMA) {
				statement.execute(table);
			}
		}
		return wrap(Connection.class, h2, (method, args) -> {
			if (method.equals("createStatement") && args.length == 0) {
				Statement statement = h2.createStatement();
				return wrap(Statement.class, statement, (statementMethod, statementArgs) ->
						statementMethod.equals("execute") && isExec(statementArgs) ? call(h2, (String) statementArgs[0], Map.of()) : DELEGATE);
			}
			if (method.equals("prepareStatement") && isExec(args)) {
				return prepareCall(h2, (String) args[0]);
			}
			return DELEGATE;
		});
	}

	private static boolean isExec(Object[] args) {
		return args.length == 1 && args[0] instanceof String && EXEC.matcher((String) args[0]).matches();
	}

	/**
	 * A PreparedStatement for an EXEC: it keeps the caller's parameters and execute() carries the
	 * call out.
	 */
	private static PreparedStatement prepareCall(Connection h2, String sql) {
		Map<Integer, Object> parameters = new HashMap<>();
		return wrap(PreparedStatement.class, null, (method, args) -> {
			if (method.startsWith("set") && args.length == 2 && args[0] instanceof Integer) {
				parameters.put((Integer) args[0], args[1]);
				return null;
			}
			switch (method) {
			case "execute":
				return call(h2, sql, parameters);
			case "close":
				return null;
			default:
				throw new SQLFeatureNotSupportedException(method + " is not supported on a stored procedure call");
			}
		});
	}

	/**
	 * Carries out one EXEC of the programs; a '?' in its arguments takes the caller's parameter.
	 */
	private static Boolean call(Connection h2, String sql, Map<Integer, Object> parameters) throws SQLException {
		Matcher exec = EXEC.matcher(sql);
		exec.matches();
		Map<String, Object> named = new HashMap<>();
		List<Object> positional = new ArrayList<>();
		Matcher argument = ARGUMENT.matcher(exec.group(2));
		int parameterIndex = 0;
		while (argument.find()) {
			String text = argument.group(2);
			Object value = text.equals("?") ? parameters.get(++parameterIndex)
					: text.startsWith("'") ? text.substring(1, text.length() - 1).replace("''", "'") : text;
			if (argument.group(1) == null) {
				positional.add(value);
			} else {
				named.put(argument.group(1).toUpperCase(), value);
			}
		}
		switch (exec.group(1).toLowerCase()) {
		case "bp_addappointmentex":
			List<Object> values = new ArrayList<>();
			for (String name : ADD_APPOINTMENT_ARGUMENTS) {
				values.add(named.get(name));
			}
			run(h2, ADD_APPOINTMENT, values);
			break;
		case "bp_cancelappointment":
			run(h2, "UPDATE APPOINTMENTS SET RECORDSTATUS = 0 WHERE RECORDID = ?", List.of(named.get("APTID")));
			break;
		case "sys.sp_setapprole":
			if (run(h2, "SELECT ROLENAME FROM APPROLES WHERE ROLENAME = ? AND PASSWORD = ?", positional) == 0) {
				throw new SQLException("Application role activation failed: wrong role name or password");
			}
			break;
		default:
			throw new SQLException("Could not find stored procedure '" + exec.group(1) + "'");
		}
		// Like SQL Server's, the calls return no result set.
		return false;
	}

	/**
	 * Runs sql with values as its parameters; returns the rows it changed, or for a query the rows
	 * it found.
	 */
	private static int run(Connection h2, String sql, List<Object> values) throws SQLException {
		try (PreparedStatement statement = h2.prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				statement.setObject(i + 1, values.get(i));
			}
			if (!statement.execute()) {
				return statement.getUpdateCount();
			}
			int rows = 0;
			for (ResultSet found = statement.getResultSet(); found.next();) {
				rows++;
			}
			return rows;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T wrap(Class<T> type, T target, Handler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object result = handler.handle(method.getName(), args == null ? new Object[0] : args);
			if (result != DELEGATE) {
				return result;
			}
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:sqlserver:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 1;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
