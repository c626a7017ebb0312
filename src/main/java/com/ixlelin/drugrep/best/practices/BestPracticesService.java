package com.ixlelin.drugrep.best.practices;

import java.sql.SQLException;
import java.text.ParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the messages for one surgery. Failures are logged or printed and never rethrown, so the
 * listener loop keeps running.
 */
public class BestPracticesService {

	static Logger log = LogManager.getLogger(BestPracticesService.class);
	private BestPracticesClient client = new BestPracticesClient();
	private Long surgeryId;

	public BestPracticesService(Long surgeryId) {
		this.surgeryId = surgeryId;
	}

	public Long getSurgeryId() {
		return surgeryId;
	}

	public void proccessAppointmentMessage(AppointmentMessageDTO dto) {
		// A null eventType throws NullPointerException here. Any value other than "add", including
		// a misspelt one, is treated as a delete.
		if (dto.getEventType().equals("add")) {
			this.addAppointment(dto);
		} else {
			this.deleteAppointment(dto);
		}
	}

	private void deleteAppointment(AppointmentMessageDTO dto) {

		try {
			long idDoctor = client.getDoctorIdByNameAndSurname(dto.getDoctorName(), dto.getDoctorSurname());
			// An id of zero or less means the doctor was not found.
			if (idDoctor > 0) {

				long idAppointment = client.findAppointmentIdByProximity(dto);

				// The client returns -1 when nothing matches and throws when the database fails.
				if (idAppointment > 0) {
					client.deleteAppointment(idAppointment);
					log.info("Deleting appointment");
				} else {
					log.info("No apooinment found for doctor" + idDoctor + "and date "
							+ dto.getAppointmentDateAsDate());
				}

			} else {
				log.info("Doctor " + dto.getDoctorName() + " " + dto.getDoctorSurname()
						+ " does not exist in the system");
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	private void addAppointment(AppointmentMessageDTO dto) {
		try {
			long idDoctor = client.getDoctorIdByNameAndSurname(dto.getDoctorName(), dto.getDoctorSurname());
			if (idDoctor > 0) {

				// The rep name is joined with one space, as in findAppointmentIdByProximity, so a
				// later delete finds this row by its reason.
				client.addAppointment(idDoctor, dto.getIdSurgery(), dto.getDrugRepName() + " " + dto.getDrugRepSurname(),
						dto.getAppointmentDateAsDate(), dto.getCompany());

				log.info("Adding Appointment");

			} else {
				log.info("Doctor " + dto.getDoctorName() + " " + dto.getDoctorSurname()
						+ " does not exist in the system");
			}

		} catch (ClassNotFoundException e) {
			log.info(e.getMessage(), e);
		} catch (SQLException e) {
			log.info(e.getMessage(), e);
		} catch (ParseException e) {
			log.info(e.getMessage(), e);
		}
	}

	/**
	 * Returns -1 on any failure.
	 */
	public long findAppointmentIdByProximity(AppointmentMessageDTO dto) {
		long id = -1;
		try {
			id = client.findAppointmentIdByProximity(dto);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return id;
	}

}
