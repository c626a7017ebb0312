package com.peldenia.bp.client;

import com.ixlelin.drugrep.best.practices.JobSupport;

import java.sql.SQLException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 3: DatabaseTest logs in to the stand-in database and sets the application role.
 */
public class DatabaseCheckTest {

	@Test
	public void connectsAndSetsTheRole() throws Exception {
		JobSupport.writeConfig();
		JobSupport.addRole();

		String printed = JobSupport.printed(() -> DatabaseTest.main(new String[0]));

		Assert.assertTrue(printed, printed.contains("Connected."));
	}

	@Test
	public void wrongRolePasswordOrLoginPasswordIsRefused() throws Exception {
		JobSupport.writeConfig();
		JobSupport.addRole();

		JobSupport.writeConfig("dbRolePass=wrong");
		Assert.assertThrows(SQLException.class, () -> DatabaseTest.main(new String[0]));

		JobSupport.writeConfig("password=wrong");
		Assert.assertThrows(SQLException.class, () -> DatabaseTest.main(new String[0]));
	}
}
