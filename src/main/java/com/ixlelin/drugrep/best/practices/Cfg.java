package com.ixlelin.drugrep.best.practices;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Application configuration
 *
 * The properties file is read from the working directory; if it is missing,
 * a file with default values is written.
 *
 */
public class Cfg {
	
	private static Properties properties;

	private static final String PROPERTIES_FILE_NAME = "configuration.properties";
	final static String APT_LENGTH_DEFAULT = "900"; 

	private static List<Long> surgeries;
	private static List<Long> locations;

	/**
	 * Load the configuration properties file.
	 */
	public static void loadConfig() {
		properties = new Properties();

		InputStream inputPropsFile = null;
		try {
			
			inputPropsFile = new FileInputStream(PROPERTIES_FILE_NAME);

			properties.load(inputPropsFile);
			
			// A bad id throws to the catch-all below. Surgeries keeps the ids parsed so far, and
			// locations is not loaded.
			loadSurgeries();
			
			loadLocations();
		}
		catch (FileNotFoundException e1) {
			// Missing file: defaults are written for the next run, but surgeries and locations
			// stay null for this run.
			try {
				
				FileOutputStream fos = new FileOutputStream(PROPERTIES_FILE_NAME);

				properties.put("dbhost", "localhost");
				properties.put("dbname", "BPSSamples");
				properties.put("user", "BPSAppointments");
				properties.put("password", "<db-password>");
				properties.put("surgery", "301,11302");
				properties.put("location", "0,1");
				properties.put("aptlength", APT_LENGTH_DEFAULT);
				properties.put("rabbituri", "amqp://guest:guest@localhost:5672");
				
				properties.store(fos, "Setting defaults values");
				
				fos.flush();
		        fos.close();
		        
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (inputPropsFile != null) {
				try {
					inputPropsFile.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getDbHost() {
		return properties.getProperty("dbhost");
	}

	public static String getDbName() {
		return properties.getProperty("dbname");
	}

	public static String getJDBC() {
		return "jdbc:sqlserver://" + getDbHost() + "\\BPSINSTANCE;databaseName=" + getDbName();
	}

	public static String getJDBCOnlyInstance() {
		return "jdbc:sqlserver://" + getDbHost() + "\\BPSINSTANCE";
	}

	public static String getUser() {
		return properties.getProperty("user");
	}

	public static String getPassword() {
		return properties.getProperty("password");
	}

	public static String getDBRoleName() {
		return properties.getProperty("dbRoleName");
	}

	public static String getDBRolePass() {
		return properties.getProperty("dbRolePass");
	}

	public static List<Long> getSurgeries() {
		return surgeries;
	}

	public static List<Long> getLocations() {
		return locations;
	}

	public static String getRabbitUri() {
		return properties.getProperty("rabbituri");
	}

	public static Boolean enableAppRole() {
		return Boolean.parseBoolean(properties.getProperty("enable-app-role"));
	}
	
	/**
	 * Always returns a value: "900" when the property is missing, unparsable, or outside 0 to
	 * 3600. "4000" and " 600" both give "900".
	 */
	public static String getAptLength(){
		try{
			String aptLength = properties.getProperty("aptlength");
			
			if(aptLength == null){
				return APT_LENGTH_DEFAULT;
			}
			
			Long aptLengthValue = Long.parseLong(aptLength);
			
			if(aptLengthValue < 0 || aptLengthValue > 3600){
				return APT_LENGTH_DEFAULT;
			}
			
			// Normalises the text, so "0600" becomes "600".
			return aptLengthValue.toString();
		}catch(NumberFormatException  e ){
			e.printStackTrace();
			return APT_LENGTH_DEFAULT;
		} catch(Exception ex){
			ex.printStackTrace();
			return APT_LENGTH_DEFAULT;
		}
	}

	/**
	 * Load the list of Surgery ids to be monitored by the appointment manager.
	 *
	 * @throws Exception if a surgery id cannot be parsed
	 */
	private static void loadSurgeries() throws Exception {

		surgeries = new ArrayList<Long>();

		String surgeriesProp = properties.getProperty("surgery");
		
		if (surgeriesProp != null) {
			// Limit 0 drops trailing empty items, so "301,11302," gives two ids. An empty item in
			// the middle, or an empty value, fails to parse and throws.
			String[] surgeryIds = surgeriesProp.split(",", 0);
			
			for (String id : surgeryIds) {
				try {
					surgeries.add(Long.parseLong(id.trim()));
				}
				catch (Exception e) {
					throw new Exception("Unable to parse the surgery id: " + id, e);
				}
			}
		}
	}
	
	private static void loadLocations() throws Exception {

		locations = new ArrayList<Long>();

		// Positions must line up with "surgery", because addAppointment pairs them by index.
		String locationsProp = properties.getProperty("location");

		if(locationsProp != null) {
			String[] locationIds = locationsProp.split(",", 0);
			
			for (String id : locationIds) {
				try {
					locations.add(Long.parseLong(id.trim()));
				}
				catch(Exception e) {
					throw new Exception("Unable to parse the location id: " + id, e);
				}
			}
		}
	}
}
