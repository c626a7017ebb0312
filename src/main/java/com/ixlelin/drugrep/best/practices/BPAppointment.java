package com.ixlelin.drugrep.best.practices;

import com.peldenia.bp.client.BPApp;

import java.text.ParseException;
import java.util.Date;

/**
 * One row of APPOINTMENTS, as read by BestPracticesClient.findAppointmentIdByProximity.
 */
public class BPAppointment extends BPApp {

	public BPAppointment(long id, Date date, long time) {
		super(id, date, time);
	}

	/**
	 * Seconds between this appointment's time of day and the message's, as an absolute value.
	 */
	public long differenciaHora(AppointmentMessageDTO dto) throws ParseException {
		return Math.abs(getTime() - BestPracticesClient.timeInSecornds(dto.getAppointmentDateAsDate()));
	}
}
