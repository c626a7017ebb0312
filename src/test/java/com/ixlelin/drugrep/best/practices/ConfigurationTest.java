package com.ixlelin.drugrep.best.practices;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

/**
 * The first start without a configuration file. Runs in a JVM of its own (surefire
 * reuseForks=false), so no configuration was loaded before.
 */
public class ConfigurationTest {

	@Test
	public void missingFileIsWrittenWithDefaultsAndReadAtTheNextStart() throws Exception {
		Files.deleteIfExists(Paths.get("configuration.properties"));

		BestPracticesMain.main(new String[0]);

		Assert.assertNull("nothing starts", Cfg.getSurgeries());
		Properties written = new Properties();
		try (FileInputStream in = new FileInputStream("configuration.properties")) {
			written.load(in);
		}
		Assert.assertEquals(Map.of("dbhost", "localhost", "dbname", "BPSSamples", "user", "BPSAppointments",
				"password", "<db-password>", "surgery", "301,11302", "location", "0,1", "aptlength", "900",
				"rabbituri", "amqp://guest:guest@localhost:5672"), written);

		Cfg.loadConfig();

		Assert.assertEquals(List.of(301L, 11302L), Cfg.getSurgeries());
		Assert.assertEquals(List.of(0L, 1L), Cfg.getLocations());
		Assert.assertEquals("amqp://guest:guest@localhost:5672", Cfg.getRabbitUri());
	}
}
