package com.peldenia.bp.service;

import com.google.gson.Gson;
import com.ixlelin.drugrep.best.practices.AppointmentMessageDTO;
import com.ixlelin.drugrep.best.practices.Cfg;
import com.peldenia.bp.client.BPClient;
import com.peldenia.bp.common.Utils;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Consumes appointment messages for one surgery from the queue "ourdrugrep.surgery.<id>" and adds
 * or cancels them through BPClient.
 */
public class PeldeNiaBPAppListener implements Runnable {

	private static Logger log = LogManager.getLogger(PeldeNiaBPAppListener.class);

	private Long surgeryId;
	private BPClient client = new BPClient();

	public PeldeNiaBPAppListener(Long surgeryId) {
		this.surgeryId = surgeryId;
	}

	@Override
	public void run() {
		String queue = "ourdrugrep.surgery." + surgeryId;
		try {
			ConnectionFactory factory = new ConnectionFactory();
			factory.setUri(Cfg.getRabbitUri());
			Channel channel = factory.newConnection().createChannel();
			channel.queueDeclare(queue, false, false, false, null);
			QueueingConsumer consumer = new QueueingConsumer(channel);
			channel.basicConsume(queue, true, consumer);
			log.info("Listening on queue " + queue);
			while (true) {
				String message = new String(consumer.nextDelivery().getBody(), StandardCharsets.UTF_8);
				log.info("[x] Received '" + message + "'");
				try {
					processMessage(new Gson().fromJson(message, AppointmentMessageDTO.class));
				} catch (Exception e) {
					log.error("Error while processing appointment notification. " + message, e);
				}
			}
		} catch (Exception e) {
			log.error("Listener of " + queue + " is out, please restart the application.", e);
		}
	}

	/**
	 * "add" adds the appointment; any other eventType cancels the doctor's appointment of that day
	 * nearest in time to the message's.
	 */
	private void processMessage(AppointmentMessageDTO dto) throws Exception {
		long doctorId = client.getUserIdByFirstNameAndLastName(dto.getDoctorName(), dto.getDoctorSurname());
		if (doctorId <= 0) {
			log.info("Doctor " + dto.getDoctorName() + " " + dto.getDoctorSurname() + " does not exist in the system");
			return;
		}
		Date date = Utils.parseDate(dto.getDate());
		String reason = Utils.buildReason(dto.getDrugRepName() + " " + dto.getDrugRepSurname(), dto.getCompany());
		if ("add".equals(dto.getEventType())) {
			long location = Utils.getLocation(dto.getIdSurgery(), Cfg.getSurgeries(), Cfg.getLocations());
			client.addAppointment(location, reason, doctorId, Cfg.getAptLength(), Utils.formatShortDate(date),
					Utils.timeInSeconds(date));
			log.info("Added appointment for doctor " + doctorId + " on " + dto.getDate());
			return;
		}
		long appointmentId = client.findAppointmentIdByProximity(date, reason, doctorId);
		if (appointmentId > 0) {
			client.deleteAppointment(appointmentId);
			log.info("Cancelled appointment " + appointmentId);
		} else {
			log.info("No appointment found for doctor " + doctorId + " on " + dto.getDate());
		}
	}
}
