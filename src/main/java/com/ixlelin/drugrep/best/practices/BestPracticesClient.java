package com.ixlelin.drugrep.best.practices;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.peldenia.bp.client.BPClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes appointments in the SQL Server database named in Cfg. Each call opens its own
 * connection and closes it before returning.
 */
public class BestPracticesClient {

	final static ThreadLocal<SimpleDateFormat> DATETIMEFORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));
	final static ThreadLocal<SimpleDateFormat> DATEFORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	final static ThreadLocal<SimpleDateFormat> HOURFORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH"));
	final static ThreadLocal<SimpleDateFormat> MINUTESFROMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("mm"));
	
	private static Logger log = LogManager.getLogger(BestPracticesClient.class);
	
	private String getJDBC() {
		return "jdbc:sqlserver://" + Cfg.getDbHost() + "\\BPSINSTANCE;databaseName=" + Cfg.getDbName();
	}
	
	private String getDbUser(){
		return Cfg.getUser();
	}
	
	private String getDbPassword(){
		return Cfg.getPassword();
	}
	
	public long getDoctorIdByNameAndSurname(String firstName, String surname) throws ClassNotFoundException, SQLException{
		return new BPClient().getUserIdByFirstNameAndLastName(firstName, surname);
	}
	
	/**
	 * Returns the record id of an appointment on the same day with the same reason, or -1 if there
	 * is none. With several matches it picks the smallest time difference from the message, an
	 * exact match included.
	 */
	public long findAppointmentIdByProximity(AppointmentMessageDTO dto) throws ClassNotFoundException, SQLException,ParseException{
		
		long idDoctor = this.getDoctorIdByNameAndSurname(dto.getDoctorName(), dto.getDoctorSurname());
		String reason = reason(dto.getDrugRepName() + " " + dto.getDrugRepSurname(),dto.getCompany());
		// The day at midnight, "yyyy-MM-dd 00:00:00.0", because only the day is compared here.
		String appointmentDate = DATEFORMAT.get().format(dto.getAppointmentDateAsDate()) + " 00:00:00.0";
		
		String query = "SELECT *  FROM  APPOINTMENTS "
							+ "WHERE REASON = ? " +
							"AND APPOINTMENTDATE = '" + appointmentDate +"' AND "
							+ "RECORDSTATUS = 1 AND APPOINTMENTTYPE = 18 AND USERID = " + idDoctor;

		ResultSet rs = null;
		
		List<BPAppointment> bpAppointments = new ArrayList<BPAppointment>();
		
		Connection conn = null;
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		
			conn = DriverManager.getConnection(getJDBC(),getDbUser(), getDbPassword());
			PreparedStatement statement = conn.prepareStatement(query);
			// Must be built exactly like the reason in addAppointment, or a delete will not find
			// the added row.
			statement.setString(1, reason);
			
			System.out.println(query);
			
			rs = statement.executeQuery();
			
			while (rs.next()){
				long id = rs.getLong("RECORDID");
				Date date = rs.getDate("APPOINTMENTDATE");
				long time = rs.getLong("APPOINTMENTTIME");
				
				bpAppointments.add(new BPAppointment(id, date, time));
				
				System.out.println(id);
			} 
			
			conn.commit();
			
		} finally {
			if (conn != null) {
				conn.close();
			}
		}

		if(bpAppointments.size() == 0 ){
			return -1;
		}
		
		if(bpAppointments.size() == 1){
			return bpAppointments.get(0).getId();
		}
		
		System.out.println("Dia Hora Mensaje: " +dto.getDate());
		
		// Starts above any expected difference, so the first row's difference replaces it.
		long differenciaHora = 100000000;
		
		BPAppointment masCercano = bpAppointments.get(0);
		
		for (BPAppointment actual : bpAppointments) {
			System.out.println("Differencia Hora para appointment id:  " + actual.getId()+" " +actual.differenciaHora(dto));
			long diferenciaActual = actual.differenciaHora(dto);
			if(differenciaHora > diferenciaActual){
				masCercano = actual;
				differenciaHora = diferenciaActual;
			}
		}
		
		return masCercano.getId();
		
	}
	
	public void deleteAppointment(long idAppointment) throws ClassNotFoundException, SQLException{
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				
		Connection conn = DriverManager.getConnection(getJDBC(),getDbUser(), getDbPassword());
		try {
			Statement statement = conn.createStatement();
			
			String queryString = "EXEC BP_CancelAppointment @APTID = "+ idAppointment;
			
			System.out.println(queryString);
			
			statement.execute(queryString);
			
			conn.commit();
		} finally {
			conn.close();
		}
		
	}
	
	public void addAppointment(long doctorID, long surgeryID, String drugRepName, Date appointmentDate,String company) throws ClassNotFoundException, SQLException{
		
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		
		Connection conn = DriverManager.getConnection(getJDBC(), getDbUser(), getDbPassword());
		try {
		
			// Cfg already returns a value from 0 to 3600, or "900" by default.
			String aptLength = Cfg.getAptLength();
		
		
			if(aptLength != null){
				Long length = Long.parseLong(aptLength);
				if(length < 0 && length > 3600){
					aptLength = Cfg.APT_LENGTH_DEFAULT;
				}
			}
		
			List<Long> surgeries = Cfg.getSurgeries();
			List<Long> locations = Cfg.getLocations();
				
			// Surgeries and locations are paired by position. With "301,11302" and "0,1", surgery
			// 11302 uses location 1. A surgery with no paired entry uses location 0.
			int index = surgeries.indexOf(surgeryID);
		
			long location = 0;
		
			if(index != -1 && index < locations.size()){
				location = locations.get(index);
			}

			String newAppointment = "EXEC bp_AddAppointmentEx " +
									" @appointmenttype = 18, @APTDATE = '" +
									DATEFORMAT.get().format(appointmentDate) + "', " +
									" @APTTIME ='" + timeInSecornds(appointmentDate) + "', @APTLEN ='"+aptLength+"', @practitionerid = '"+ doctorID+"'," +
									"	@patientid = 0 , @reason = ? , @Loginid = '0', @LocationID = '"+location+"'";
		
			System.out.println(newAppointment);
		
			PreparedStatement statement = conn.prepareStatement(newAppointment);
			// Same text that findAppointmentIdByProximity searches for.
			statement.setString(1, this.reason(drugRepName,company));
			statement.execute();
		
		} finally {
			conn.close();
		}
		
	}
	
	/**
	 * For rep "A B" and company "C" this gives "A B (C) ", with a trailing space. Lookups compare
	 * this text exactly, so changing the format stops existing rows from matching.
	 */
	public String reason(String durgRepName, String company){
		return durgRepName + " (" + company +") "; 
	}
	
	/**
	 * Seconds since midnight, to the minute. For 14:30 this is 14*3600 + 30*60 = 52200. Seconds in
	 * the time are dropped.
	 */
	public static final int timeInSecornds(Date date){
		
		int hours = Integer.parseInt(HOURFORMAT.get().format(date)) * 60 * 60;
		
		int minutes = Integer.parseInt(MINUTESFROMAT.get().format(date)) * 60;
		
		return hours + minutes;
		
	}
	
	
}
