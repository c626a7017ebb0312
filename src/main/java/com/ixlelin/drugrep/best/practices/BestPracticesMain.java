package com.ixlelin.drugrep.best.practices;

import java.util.List;

/**
 * Starts one DrugRepListener thread per configured surgery, with no system tray.
 */
public class BestPracticesMain {
	
	public static void main(String[] args) {
		
	    Cfg.loadConfig();
		
		List<Long> surgeries = Cfg.getSurgeries();
		if (surgeries != null) {
			for (Long surgeryId : surgeries) {
		        Thread dpListener = new Thread(new DrugRepListener(surgeryId, Cfg.getRabbitUri()));
				dpListener.start(); 
			}
		}
	}

}
