package com.ixlelin.drugrep.best.practices;

import com.google.gson.Gson;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;

/**
 * Shared by the tests: the configuration file, the stand-in database and the queues. Each test
 * JVM gets its own surgery ids, so its own queues and stand-in database.
 */
public class TestSupport {

	public static final long SURGERY = System.currentTimeMillis() % 100000000L * 10;
	/** Configured after SURGERY, with no location paired. */
	public static final long UNPAIRED_SURGERY = SURGERY + 1;
	private static final String CONFIG = "dbhost=localhost\ndbname=Tests" + SURGERY
			+ "\nuser=BPSAppointments\npassword=secret\nsurgery=" + SURGERY + "," + UNPAIRED_SURGERY
			+ "\nlocation=7\naptlength=600\nrabbituri=amqp://guest:guest@localhost:5672"
			+ "\ndbRoleName=DrugRepRole\ndbRolePass=rolepass\n";

	public interface Action {
		void run() throws Exception;
	}

	/** Writes configuration.properties, the lines given overriding those of the tests, and loads it. */
	public static void writeConfig(String... lines) throws Exception {
		Files.writeString(Paths.get("configuration.properties"), CONFIG + String.join("\n", lines) + "\n");
		Cfg.loadConfig();
	}

	public static Connection db() throws SQLException {
		return DriverManager.getConnection(Cfg.getJDBC(), Cfg.getUser(), Cfg.getPassword());
	}

	/** Adds an active doctor to USERS and returns its USERID. */
	public static long addDoctor(String firstName, String surname) throws SQLException {
		try (Connection conn = db(); PreparedStatement insert = conn.prepareStatement(
				"INSERT INTO USERS (FIRSTNAME, SURNAME, RECORDSTATUS) VALUES (?, ?, 1)", Statement.RETURN_GENERATED_KEYS)) {
			insert.setString(1, firstName);
			insert.setString(2, surname);
			insert.executeUpdate();
			ResultSet keys = insert.getGeneratedKeys();
			keys.next();
			return keys.getLong(1);
		}
	}

	/** Has the stand-in hold the application role of the configuration. */
	public static void addRole() throws SQLException {
		try (Connection conn = db(); PreparedStatement merge = conn.prepareStatement(
				"MERGE INTO APPROLES KEY (ROLENAME) VALUES (?, ?)")) {
			merge.setString(1, "DrugRepRole");
			merge.setString(2, "rolepass");
			merge.executeUpdate();
		}
	}

	/** A message from rep Alex Sample of Bayer International. */
	public static AppointmentMessageDTO message(String eventType, String date, String doctorName, String doctorSurname,
			long surgery) {
		AppointmentMessageDTO dto = new AppointmentMessageDTO();
		dto.setEventType(eventType);
		dto.setDate(date);
		dto.setDoctorName(doctorName);
		dto.setDoctorSurname(doctorSurname);
		dto.setDrugRepName("Alex");
		dto.setDrugRepSurname("Sample");
		dto.setCompany("Bayer International");
		dto.setIdSurgery(surgery);
		return dto;
	}

	/** Sends the message as JSON to the queue of its surgery. */
	public static void publish(AppointmentMessageDTO dto) throws Exception {
		String queue = "ourdrugrep.surgery." + dto.getIdSurgery();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUri(Cfg.getRabbitUri());
		com.rabbitmq.client.Connection connection = factory.newConnection();
		try {
			Channel channel = connection.createChannel();
			channel.queueDeclare(queue, false, false, false, null);
			channel.basicPublish("", queue, null, new Gson().toJson(dto).getBytes(StandardCharsets.UTF_8));
		} finally {
			connection.close();
		}
	}

	/** An appointment as appointments() gives it, with the length and reason of the tests. */
	public static String row(long doctorId, String day, long time, long location, int status) {
		return day + " 00:00:00|" + time + "|600|" + doctorId + "|Alex Sample (Bayer International) |" + location + "|"
				+ status;
	}

	/** The doctor's appointments, oldest first, as "date|time|length|doctor|reason|location|status". */
	public static List<String> appointments(long doctorId) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection conn = db(); PreparedStatement select = conn.prepareStatement("SELECT APPOINTMENTDATE,"
				+ " APPOINTMENTTIME, APPOINTMENTLENGTH, USERID, REASON, LOCATIONID, RECORDSTATUS FROM APPOINTMENTS"
				+ " WHERE USERID = ? ORDER BY RECORDID")) {
			select.setLong(1, doctorId);
			ResultSet rs = select.executeQuery();
			while (rs.next()) {
				List<String> columns = new ArrayList<>();
				for (int i = 1; i <= 7; i++) {
					columns.add(rs.getString(i));
				}
				rows.add(String.join("|", columns));
			}
		}
		return rows;
	}

	public static long countAppointments() throws SQLException {
		try (Connection conn = db(); ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM APPOINTMENTS")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** Waits up to 20 s for the doctor's appointments to be the ones expected, then asserts them. */
	public static void assertAppointments(long doctorId, String... expected) throws Exception {
		List<String> wanted = Arrays.asList(expected);
		long end = System.currentTimeMillis() + 20000;
		List<String> rows = appointments(doctorId);
		while (!rows.equals(wanted) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			rows = appointments(doctorId);
		}
		Assert.assertEquals(wanted, rows);
	}

	/** What the action prints on System.out. */
	public static String printed(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	/** Runs each check 20000 times in a thread of its own, all at once; counts the false or failed runs. */
	public static int failuresInParallel(List<Callable<Boolean>> checks) throws InterruptedException {
		AtomicInteger failures = new AtomicInteger();
		List<Thread> threads = new ArrayList<>();
		for (Callable<Boolean> check : checks) {
			Thread thread = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					try {
						if (!check.call()) {
							failures.incrementAndGet();
						}
					} catch (Exception e) {
						failures.incrementAndGet();
					}
				}
			});
			threads.add(thread);
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		return failures.get();
	}
}
