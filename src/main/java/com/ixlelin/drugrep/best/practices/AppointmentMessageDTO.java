package com.ixlelin.drugrep.best.practices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appointment notification filled by Gson from JSON, so field names must match the message keys.
 * An eventType of "add" adds; any other value deletes.
 */
public class AppointmentMessageDTO {
	
	/**
	 * Kept as text in the form "yyyy-MM-dd HH:mm" and parsed only when needed.
	 */
	private String date; 
	private long idAppointment;
	private long idDrugRep;
	private String drugRepName;
	private String drugRepSurname;
	private long idSurgery;
	private boolean isIndividual;
	private String doctorName;
	private String doctorSurname;
	private String pmComment;
	private String eventType;
	private String company;
	
	
	
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}
	public String getDoctorSurname() {
		return doctorSurname;
	}
	public void setDoctorSurname(String doctorSurname) {
		this.doctorSurname = doctorSurname;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	/**
	 * A new formatter on each call, because SimpleDateFormat is not thread-safe. Throws
	 * ParseException when the date text does not match "yyyy-MM-dd HH:mm".
	 */
	public Date getAppointmentDateAsDate() throws ParseException{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date);
	}

	public long getIdAppointment() {
		return idAppointment;
	}
	public void setIdAppointment(long idAppointment) {
		this.idAppointment = idAppointment;
	}
	public long getIdDrugRep() {
		return idDrugRep;
	}
	public void setIdDrugRep(long idDrugRep) {
		this.idDrugRep = idDrugRep;
	}
	public String getDrugRepName() {
		return drugRepName;
	}
	public void setDrugRepName(String drugRepName) {
		this.drugRepName = drugRepName;
	}
	public String getDrugRepSurname() {
		return drugRepSurname;
	}
	public void setDrugRepSurname(String drugRepSurname) {
		this.drugRepSurname = drugRepSurname;
	}
	public long getIdSurgery() {
		return idSurgery;
	}
	public void setIdSurgery(long idSurgery) {
		this.idSurgery = idSurgery;
	}
	public boolean isIndividual() {
		return isIndividual;
	}
	public void setIndividual(boolean isIndividual) {
		this.isIndividual = isIndividual;
	}
	public String getPmComment() {
		return pmComment;
	}
	public void setPmComment(String pmComment) {
		this.pmComment = pmComment;
	}
	
	
}
