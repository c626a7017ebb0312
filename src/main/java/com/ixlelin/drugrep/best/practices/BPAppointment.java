package com.ixlelin.drugrep.best.practices;

import java.text.ParseException;
import java.util.Date;

/**
 * One row of APPOINTMENTS, as read by BestPracticesClient.findAppointmentIdByProximity.
 */
public class BPAppointment {

	private long id;
	private Date date;
	private long time;

	public BPAppointment(long id, Date date, long time) {
		this.id = id;
		this.date = date;
		this.time = time;
	}

	public long getId() {
		return id;
	}

	/**
	 * Seconds between this appointment's time of day and the message's, as an absolute value.
	 */
	public long differenciaHora(AppointmentMessageDTO dto) throws ParseException {
		return Math.abs(time - BestPracticesClient.timeInSecornds(dto.getAppointmentDateAsDate()));
	}
}
