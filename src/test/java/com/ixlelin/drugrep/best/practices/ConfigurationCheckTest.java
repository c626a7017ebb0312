package com.ixlelin.drugrep.best.practices;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The configuration check, and the rules of Cfg that the services rest on.
 */
public class ConfigurationCheckTest {

	@Test
	public void checkPrintsSuccessOrTheFirstEmptyField() throws Exception {
		TestSupport.writeConfig();
		Assert.assertEquals("[TEST SUCCESS]", TestSupport.printed(() -> com.ixlelin.drugrep.best.practices.Test.main(new String[0])).trim());

		TestSupport.writeConfig("dbname=", "user=");
		Assert.assertEquals("[TEST FAIL] dbname is empty", TestSupport.printed(() -> com.ixlelin.drugrep.best.practices.Test.main(new String[0])).trim());
	}

	@Test
	public void badSurgeryIdKeepsOnlyTheIdsBeforeIt() throws Exception {
		TestSupport.writeConfig("surgery=301,abc,302");

		Assert.assertEquals(List.of(301L), Cfg.getSurgeries());
	}

	@Test
	public void aptLengthFallsBackTo900OutsideZeroTo3600OrOnBadText() throws Exception {
		for (String aptLength : new String[] { "3601", "-1", "ten" }) {
			TestSupport.writeConfig("aptlength=" + aptLength);
			Assert.assertEquals(aptLength, "900", Cfg.getAptLength());
		}
		TestSupport.writeConfig("aptlength=3600");
		Assert.assertEquals("3600", Cfg.getAptLength());
	}
}
