package com.ixlelin.drugrep.best.practices;

import static com.ixlelin.drugrep.best.practices.TestSupport.SURGERY;
import static com.ixlelin.drugrep.best.practices.TestSupport.UNPAIRED_SURGERY;
import static com.ixlelin.drugrep.best.practices.TestSupport.message;
import static com.ixlelin.drugrep.best.practices.TestSupport.row;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BestPracticesMain listening on RabbitMQ and writing through the stand-in database,
 * then the rules of BestPracticesService and BestPracticesClient.
 */
public class HeadlessServiceTest {

	private final BestPracticesService service = new BestPracticesService(SURGERY);

	@BeforeClass
	public static void startService() throws Exception {
		TestSupport.writeConfig();
		BestPracticesMain.main(new String[0]);
	}

	@Test
	public void addThenCancelThroughTheQueue() throws Exception {
		TestSupport.writeConfig();
		long doctor = TestSupport.addDoctor("Frederick", "Findacure");

		TestSupport.publish(message("add", "2015-03-04 13:00", "Frederick", "Findacure", SURGERY));
		TestSupport.assertAppointments(doctor, row(doctor, "2015-03-04", 46800, 7, 1));

		TestSupport.publish(message("cancel", "2015-03-04 13:00", "Frederick", "Findacure", SURGERY));
		TestSupport.assertAppointments(doctor, row(doctor, "2015-03-04", 46800, 7, 0));
	}

	@Test
	public void cancelTakesTheNearestAppointmentAnExactMatchIncluded() throws Exception {
		TestSupport.writeConfig();
		long doctor = TestSupport.addDoctor("Nina", "Nearest");
		for (String time : new String[] { "13:00", "14:00", "16:00" }) {
			service.proccessAppointmentMessage(message("add", "2015-03-05 " + time, "Nina", "Nearest", SURGERY));
		}

		service.proccessAppointmentMessage(message("cancel", "2015-03-05 14:00", "Nina", "Nearest", SURGERY));
		service.proccessAppointmentMessage(message("cancel", "2015-03-05 15:20", "Nina", "Nearest", SURGERY));

		TestSupport.assertAppointments(doctor, row(doctor, "2015-03-05", 46800, 7, 1),
				row(doctor, "2015-03-05", 50400, 7, 0), row(doctor, "2015-03-05", 57600, 7, 0));
	}

	@Test
	public void surgeryWithoutPairedLocationGoesToLocationZero() throws Exception {
		TestSupport.writeConfig();
		long doctor = TestSupport.addDoctor("Uma", "Unpaired");

		service.proccessAppointmentMessage(message("add", "2015-03-06 09:00", "Uma", "Unpaired", UNPAIRED_SURGERY));

		TestSupport.assertAppointments(doctor, row(doctor, "2015-03-06", 32400, 0, 1));
	}

	@Test
	public void unknownDoctorAddsNothing() throws Exception {
		TestSupport.writeConfig();
		long before = TestSupport.countAppointments();

		service.proccessAppointmentMessage(message("add", "2015-03-07 09:00", "Unknown", "Doctor", SURGERY));

		Assert.assertEquals(before, TestSupport.countAppointments());
	}

	@Test
	public void unreachableBrokerEndsTheListenerWithoutCrashing() {
		new DrugRepListener(SURGERY, "amqp://guest:guest@localhost:1").run();
	}

	@Test
	public void listenersOfSeveralSurgeriesEachGetTheirOwnTimes() throws Exception {
		List<Callable<Boolean>> listeners = new ArrayList<>();
		for (int hour = 10; hour < 14; hour++) {
			AppointmentMessageDTO dto = message("add", "2015-03-04 " + hour + ":30", "Any", "Doctor", SURGERY);
			int expected = hour * 3600 + 1800;
			listeners.add(() -> BestPracticesClient.timeInSecornds(dto.getAppointmentDateAsDate()) == expected);
		}
		Assert.assertEquals(0, TestSupport.failuresInParallel(listeners));
	}
}
