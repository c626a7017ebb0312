package com.peldenia.bp.client;

import com.ixlelin.drugrep.best.practices.TestSupport;

import java.sql.SQLException;

import org.junit.Assert;
import org.junit.Test;

/**
 * DatabaseTest logs in to the stand-in database and sets the application role.
 */
public class DatabaseCheckTest {

	@Test
	public void connectsAndSetsTheRole() throws Exception {
		TestSupport.writeConfig();
		TestSupport.addRole();

		String printed = TestSupport.printed(() -> DatabaseTest.main(new String[0]));

		Assert.assertTrue(printed, printed.contains("Connected."));
	}

	@Test
	public void wrongRolePasswordOrLoginPasswordIsRefused() throws Exception {
		TestSupport.writeConfig();
		TestSupport.addRole();

		TestSupport.writeConfig("dbRolePass=wrong");
		Assert.assertThrows(SQLException.class, () -> DatabaseTest.main(new String[0]));

		TestSupport.writeConfig("password=wrong");
		Assert.assertThrows(SQLException.class, () -> DatabaseTest.main(new String[0]));
	}
}
