/*
 * Holds helpers for parsing and formatting dates, turning a time of day into seconds, building
 * reason text, mapping a surgery id to a location number and loading images. Each date pattern
 * sits in a ThreadLocal, so every thread gets its own SimpleDateFormat, whose instances keep
 * mutable parse and format state.
 */
package com.peldenia.bp.common;

import java.awt.Image;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {

	private static final ThreadLocal<DateFormat> FULL_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));
	private static final ThreadLocal<DateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	private static final ThreadLocal<SimpleDateFormat> HOUR_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH"));
	private static final ThreadLocal<SimpleDateFormat> MINUTES_FROMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("mm"));
	private static Logger log = LogManager.getLogger(Utils.class);
	
	/**
	 * Parse a string given as a date in format yyyy-MM-dd HH:mm
	 * @throws ParseException
	 */
	public static Date parseDate(String dateStr) throws ParseException {
		// Throws ParseException when the text does not start with the yyyy-MM-dd HH:mm pattern;
		// seconds are never read.
		return FULL_DATE_FORMAT.get().parse(dateStr);
	}

	/**
	 * Format a date according to a short format
	 */
	public static String formatShortDate(Date date) {
		return DATE_FORMAT.get().format(date);
	}

	/**
	 * This method is used to build a given reason using company name and Drug Rep. Full name.
	 */
	public static String buildReason(String durgRepName, String companyName) {
		// String.valueOf turns a null name into "null", and the result keeps a trailing space:
		// ("A", "B") gives "A (B) ".
		return new StringBuilder(String.valueOf(durgRepName)).append(" (").append(companyName).append(") ").toString();
	}

	/**
	 * Get time of day in seconds
	 */
	public static long timeInSeconds(Date date) {
		// Hour and minute are read by formatting in the default time zone, and seconds are
		// dropped: 14:30:45 gives 14*3600 + 30*60 = 52200.
		int hours = Integer.parseInt(HOUR_FORMAT.get().format(date)) * 60 * 60;
		int minutes = Integer.parseInt(MINUTES_FROMAT.get().format(date)) * 60;
		return hours + minutes;
	}
	
	/**
	 * surgeryIds and locationNumbers are parallel lists: the first index whose entry equals
	 * surgeryId selects the location at the same index. An absent id yields 0; a shorter
	 * locationNumbers list throws IndexOutOfBoundsException, and a null entry throws when unboxed.
	 */
	public static long getLocation(Long surgeryId, List<Long> surgeryIds, List<Long> locationNumbers) {
		int index = surgeryIds.indexOf(surgeryId);
		log.info(new StringBuilder("INDEX=").append(index).toString());
		long location = 0L;
		if(index != -1) {
			location = locationNumbers.get(index);
		}
		log.info(new StringBuilder("LOCATION=").append(location).toString());
		return location;
	}
	
	public static Image createImage(String path, String description) {
	    // A path without a leading slash resolves against this class's package; a missing resource
	    // gives null rather than an exception.
	    URL imageURL = Utils.class.getResource(path);
	    if (imageURL == null) {
	        return null;
	    } else {
	        return (new ImageIcon(imageURL, description)).getImage();
	    }
	}
	

}
