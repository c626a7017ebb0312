package com.ixlelin.drugrep.best.practices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Consumes appointment messages for one surgery from the queue "ourdrugrep.surgery.<id>" and
 * passes them to BestPracticesService.
 */
public class DrugRepListener implements Runnable {

	private Long surgeryId;
	private String rabbitUri = "amqp://<rabbit-user>:<rabbit-password>@broker.example:5672";
	
	private static Logger log = LogManager.getLogger(BestPracticesService.class);
	
	public DrugRepListener(Long surgeryId, String rabbitUri) {
		this.surgeryId = surgeryId;
		this.rabbitUri = rabbitUri;
	}
	
	public DrugRepListener(Long surgeryId) {
		this.surgeryId = surgeryId;
	}
	
	@Override
	public void run() {
		log.info("Starting app");
		
		
		BestPracticesService sevice = new BestPracticesService(this.surgeryId);
		ConnectionFactory factory = new ConnectionFactory();

		try {
			factory.setUri(rabbitUri);
		} catch (KeyManagementException | NoSuchAlgorithmException
				| URISyntaxException e2) {
			e2.printStackTrace();
			return;
		}

		Connection connection = null;
		try {
			connection = factory.newConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Channel channel = null;
		try {
			channel = connection.createChannel();
			// The queue is non-durable, non-exclusive and not auto-deleted. RabbitMQ closes the
			// channel if these flags differ from those of an existing queue, which is why the
			// catch opens a new channel.
			channel.queueDeclare("ourdrugrep.surgery." + sevice.getSurgeryId(),
					false, false, false, null);
			
			log.info("Declaring queue ourdrugrep.surgery." + sevice.getSurgeryId());

		} catch (IOException e) {
			System.out.println(e.getMessage());

			try {
				channel = connection.createChannel();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			log.info("Declaring queue ourdrugrep.surgery." + sevice.getSurgeryId() + " already exists");
		}

		QueueingConsumer consumer = new QueueingConsumer(channel);
		try {
			// With autoAck true a message is acknowledged on delivery, so a message that fails
			// processing is not redelivered.
			channel.basicConsume("ourdrugrep.surgery." + sevice.getSurgeryId(), true, consumer);
		} catch (IOException e) {

			try {
				channel = connection.createChannel();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		try {

			while (true) {
				QueueingConsumer.Delivery delivery = null;
				try {
					delivery = consumer.nextDelivery();
				} catch (ShutdownSignalException | ConsumerCancelledException
						| InterruptedException e) {
					e.printStackTrace();
				}

				String message = new String(delivery.getBody());
				// The date format applies only to Date fields. The DTO keeps its date as a String.
				final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
				AppointmentMessageDTO dto = gson.fromJson(message,
						AppointmentMessageDTO.class);
				log.info("[x] Received '" + message + "'");

				try {
					sevice.proccessAppointmentMessage(dto);
				} catch (Throwable e) {
					log.error("Error while processing appointment notification. " + message, e);					
				}
			}
		} finally {
			// Reached only when an exception escapes the loop. The thread then ends and this
			// surgery gets no more messages.
			log.info("Listener is out, please restart the application.");			
		}
	}

}
