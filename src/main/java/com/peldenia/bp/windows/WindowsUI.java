package com.peldenia.bp.windows;

import com.peldenia.bp.common.Utils;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The system tray icon of AppMain. Its menu item Exit ends the program.
 */
public class WindowsUI {

	private static Logger log = LogManager.getLogger(WindowsUI.class);

	public static void createSystemTray() {
		if (!SystemTray.isSupported()) {
			log.error("System tray is not supported");
			return;
		}
		PopupMenu popup = new PopupMenu();
		MenuItem exitItem = new MenuItem("Exit");
		exitItem.addActionListener(e -> System.exit(0));
		popup.add(exitItem);
		TrayIcon trayIcon = new TrayIcon(Utils.createImage("/tray-icon.png", "tray icon"), "Drug rep appointments", popup);
		trayIcon.setImageAutoSize(true);
		try {
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException e) {
			log.error("The tray icon could not be added", e);
		}
	}
}
