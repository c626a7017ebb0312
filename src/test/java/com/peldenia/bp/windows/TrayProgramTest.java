package com.peldenia.bp.windows;

import static com.ixlelin.drugrep.best.practices.TestSupport.SURGERY;
import static com.ixlelin.drugrep.best.practices.TestSupport.message;
import static com.ixlelin.drugrep.best.practices.TestSupport.row;

import com.ixlelin.drugrep.best.practices.TestSupport;
import com.peldenia.bp.client.BPClient;
import com.peldenia.bp.common.Utils;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AppMain listening through PeldeNiaBPAppListener with the application role on, and
 * its tray icon. Needs an X display with a system tray (Xvfb and trayer).
 */
public class TrayProgramTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		TestSupport.writeConfig("enable-app-role=true");
		AppMain.main(new String[0]);
	}

	@Test
	public void addThenCancelTheNearestThroughTheQueue() throws Exception {
		TestSupport.writeConfig("enable-app-role=true");
		TestSupport.addRole();
		long doctor = TestSupport.addDoctor("Frederick", "Findacure");

		TestSupport.publish(message("add", "2015-03-04 10:00", "Frederick", "Findacure", SURGERY));
		TestSupport.publish(message("add", "2015-03-04 12:00", "Frederick", "Findacure", SURGERY));
		TestSupport.assertAppointments(doctor, row(doctor, "2015-03-04", 36000, 7, 1), row(doctor, "2015-03-04", 43200, 7, 1));

		TestSupport.publish(message("cancel", "2015-03-04 11:30", "Frederick", "Findacure", SURGERY));
		TestSupport.assertAppointments(doctor, row(doctor, "2015-03-04", 36000, 7, 1), row(doctor, "2015-03-04", 43200, 7, 0));
	}

	@Test
	public void wrongRolePasswordStopsTheChange() throws Exception {
		TestSupport.writeConfig("enable-app-role=true");
		TestSupport.addRole();
		long doctor = TestSupport.addDoctor("Rolf", "Refused");
		TestSupport.writeConfig("enable-app-role=true", "dbRolePass=wrong");

		Assert.assertThrows(SQLException.class,
				() -> new BPClient().addAppointment(7L, "Alex Sample (Bayer International) ", doctor, "600", "2015-03-04", 36000L));

		Assert.assertTrue(TestSupport.appointments(doctor).isEmpty());
	}

	@Test
	public void listenersOfSeveralSurgeriesEachGetTheirOwnDates() throws Exception {
		List<Callable<Boolean>> listeners = new ArrayList<>();
		for (int day = 10; day < 14; day++) {
			String date = "2015-03-" + day;
			String dateTime = date + " " + day + ":00";
			int expected = day * 3600;
			listeners.add(() -> {
				Date parsed = Utils.parseDate(dateTime);
				return Utils.formatShortDate(parsed).equals(date) && Utils.timeInSeconds(parsed) == expected;
			});
		}
		Assert.assertEquals(0, TestSupport.failuresInParallel(listeners));
	}

	@Test
	public void trayIconExitEndsTheProgram() throws Exception {
		TestSupport.writeConfig("surgery=" + (SURGERY + 2));
		Path dir = Files.createDirectories(Paths.get("tray-program"));
		Files.copy(Paths.get("configuration.properties"), dir.resolve("configuration.properties"),
				StandardCopyOption.REPLACE_EXISTING);
		Path output = dir.resolve("output.txt");

		Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), TrayProgramTest.class.getName()).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(output.toFile()).start();

		boolean ended = program.waitFor(60, TimeUnit.SECONDS);
		program.destroyForcibly();
		String printed = Files.readString(output);
		Assert.assertTrue(printed, ended && program.exitValue() == 0);
		Assert.assertTrue(printed, printed.contains("tray icons: 1, item: Exit"));
	}

	/**
	 * The program of trayIconExitEndsTheProgram: starts AppMain, prints what its tray holds, then
	 * chooses Exit.
	 */
	public static void main(String[] args) {
		AppMain.main(args);
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		MenuItem exit = icons[0].getPopupMenu().getItem(0);
		System.out.println("tray icons: " + icons.length + ", item: " + exit.getLabel());
		for (ActionListener listener : exit.getActionListeners()) {
			listener.actionPerformed(new ActionEvent(exit, ActionEvent.ACTION_PERFORMED, exit.getLabel()));
		}
	}
}
