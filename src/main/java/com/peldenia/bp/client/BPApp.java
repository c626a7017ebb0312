package com.peldenia.bp.client;

import java.util.Date;

/**
 * One row of APPOINTMENTS, as read by BPClient.findAppointmentIdByProximity.
 */
public class BPApp {

	private long id;
	private Date date;
	private long time;

	public BPApp(long id, Date date, long time) {
		this.id = id;
		this.date = date;
		this.time = time;
	}

	public long getId() {
		return id;
	}

	/**
	 * Seconds since midnight.
	 */
	public long getTime() {
		return time;
	}
}
