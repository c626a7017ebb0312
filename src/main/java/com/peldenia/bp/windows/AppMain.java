package com.peldenia.bp.windows;

import com.peldenia.bp.service.PeldeNiaBPAppListener;
import com.ixlelin.drugrep.best.practices.Cfg;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppMain {

	private static Logger log = LogManager.getLogger(AppMain.class);
	
	public static void main(String[] args) {
		
		log.info("Starting app");
		
	    Cfg.loadConfig();
		
		// Stays null when the properties file was missing: defaults are written, but no listener
		// or tray icon starts until the next run.
		List<Long> surgeries = Cfg.getSurgeries();
		
		if (surgeries != null) {
			// One listener thread per configured surgery id.
			for (Long surgeryId : surgeries) {
		        Thread dpListener = new Thread(new PeldeNiaBPAppListener(surgeryId));
				dpListener.start(); 
			}
			
			WindowsUI.createSystemTray();
		}
		
	}
	
}
