/*
 * Unit tests wrap a real BPClient in a Mockito spy so getConnection returns a mock Connection,
 * while mock statements and result sets supply the rows. The name lookup is checked for a stubbed
 * id and for -1, and the proximity search for a single row and for the nearest of two. Cfg is
 * loaded before each test, since setAppRole reads it.
 */
package com.peldenia.bp.client;

import com.peldenia.bp.common.Utils;
import com.ixlelin.drugrep.best.practices.Cfg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class BPClientTest {
	
	/**
	 * Spy rather than mock, so the real query and selection code runs and only getConnection is
	 * replaced.
	 */
	private BPClient bpClient;
	
	@Mock
	private Connection conn;
	@Mock
	private Statement statement;
	@Mock
	private PreparedStatement preparedStatement;
	@Mock
	private ResultSet rs;
	@Mock
	private Cfg cfg;
	
	private static final String DOCTOR_FIRST_NAME_TEST = "DJohn Sample";
	private static final String DOCTOR_LAST_NAME_TEST = "DMary Example";
	private static final String DRUG_REP_FULLNAME = "RPeter Placeholder";
	private static final String COMPANY_NAME = "CGSK";
	
	@Before
	public void init() {		
		// setAppRole reads Cfg inside every BPClient call, so the configuration must be loaded
		// first.
		Cfg.loadConfig();
		// Process mock annotations
		MockitoAnnotations.initMocks(this);
		
		// Instantiate class to test as a spy
		bpClient = Mockito.spy(new BPClient());		
	}
	
	
	/**
	 * doReturn is used on the spy so the real getConnection is never called while it is being
	 * stubbed.
	 */
	@Test
	public void successGetDoctorIdByFirstNameAndLastNameTest() throws SQLException, ClassNotFoundException{
		// Given
		Mockito.doReturn(conn).when(bpClient).getConnection();
		// createStatement serves setAppRole when the loaded configuration enables the role.
		Mockito.when(conn.createStatement()).thenReturn(statement);
		Mockito.when(conn.prepareStatement(Matchers.anyString())).thenReturn(preparedStatement);
		Mockito.when(preparedStatement.executeQuery()).thenReturn(rs);
		// The method reads at most one row, so a constant true is enough.
		Mockito.when(rs.next()).thenReturn(true);
		// 1000 is positive, so the assertion passes only if the value from the result set reaches
		// the caller.
		Mockito.when(rs.getLong("USERID")).thenReturn(1000L);
		Mockito.doNothing().when(conn).commit();
		Mockito.doNothing().when(conn).close();
		
		// When		
		long doctorId = bpClient.getUserIdByFirstNameAndLastName(DOCTOR_FIRST_NAME_TEST, DOCTOR_LAST_NAME_TEST);
		
		// Then
		Assert.assertTrue(doctorId > 0);
	}
	
	@Test
	public void unsuccesGetDoctorIdByFirstNameAndLastNameTest() throws SQLException, ClassNotFoundException{
		// Given
		Mockito.doReturn(conn).when(bpClient).getConnection();
		// createStatement serves setAppRole when the loaded configuration enables the role.
		Mockito.when(conn.createStatement()).thenReturn(statement);
		Mockito.when(conn.prepareStatement(Matchers.anyString())).thenReturn(preparedStatement);
		Mockito.when(preparedStatement.executeQuery()).thenReturn(rs);
		// With no row, doctorId keeps its initial -1.
		Mockito.when(rs.next()).thenReturn(false);
		Mockito.doNothing().when(conn).commit();
		Mockito.doNothing().when(conn).close();
		
		// When		
		long doctorId = bpClient.getUserIdByFirstNameAndLastName(DOCTOR_FIRST_NAME_TEST, DOCTOR_LAST_NAME_TEST);
		
		// Then
		Assert.assertTrue(doctorId < 0);
	}
	
	/**
	 * A single row takes the size-one branch, so its id is returned even though 14:00 is an hour
	 * away from 13:00.
	 */
	@Test
	public void findAppointmentIdByProximityOnlyTest() throws ClassNotFoundException, SQLException, ParseException{
		// Given
		Mockito.doReturn(1000L).when(bpClient).getUserIdByFirstNameAndLastName(DOCTOR_FIRST_NAME_TEST, DOCTOR_LAST_NAME_TEST);
		Mockito.doReturn(conn).when(bpClient).getConnection();
		Mockito.when(conn.createStatement()).thenReturn(statement);
		// Any query text returns the stubbed rows; the SQL itself is not checked.
		Mockito.when(statement.executeQuery(Matchers.anyString())).thenReturn(rs);	
		// true then false yields exactly one row.
		Mockito.when(rs.next())
			.thenReturn(true, false);
		long appId = 200;
		Mockito.when(rs.getLong("RECORDID"))
			.thenReturn(appId);
		Date d1 = Utils.parseDate("2019-12-11 14:00");
		// 14:00 gives 14*3600 = 50400 seconds.
		Mockito.when(rs.getLong("APPOINTMENTTIME"))
			.thenReturn(Utils.timeInSeconds(d1));
		Mockito.when(rs.getDate("APPOINTMENTDATE"))
			.thenReturn(new java.sql.Date(d1.getTime()));
		Mockito.doNothing().when(conn).commit();
		Mockito.doNothing().when(conn).close();
		
		Date visitDate = Utils.parseDate("2019-12-11 13:00");
		
		// When
		long foundId = bpClient.findAppointmentIdByProximity(visitDate, Utils.buildReason(DRUG_REP_FULLNAME, COMPANY_NAME), 1000L);
		
		// Then
		Assert.assertEquals(appId, foundId);
	}

	@Test
	public void findAppointmentIdByProximityMultiTest() throws ClassNotFoundException, SQLException, ParseException{
		// Given
		
		Mockito.doReturn(1000L).when(bpClient).getUserIdByFirstNameAndLastName(DOCTOR_FIRST_NAME_TEST, DOCTOR_LAST_NAME_TEST);
		Mockito.doReturn(conn).when(bpClient).getConnection();
		Mockito.when(conn.createStatement()).thenReturn(statement);
		Mockito.when(statement.executeQuery(Matchers.anyString())).thenReturn(rs);	
		// Two rows; the consecutive values of each stub pair up by call order, so row one is (200,
		// 14:00) and row two is (201, 15:00).
		Mockito.when(rs.next())
			.thenReturn(true, true, false);
		long appId1 = 200;
		long appId2 = 201;
		Mockito.when(rs.getLong("RECORDID"))
			.thenReturn(appId1, appId2);
		Date d1 = Utils.parseDate("2019-12-11 14:00");
		Date d2 = Utils.parseDate("2019-12-11 15:00");
		// 50400 and 54000 seconds.
		Mockito.when(rs.getLong("APPOINTMENTTIME"))
			.thenReturn(Utils.timeInSeconds(d1), Utils.timeInSeconds(d2));
		Mockito.when(rs.getDate("APPOINTMENTDATE"))
			.thenReturn(new java.sql.Date(d1.getTime()), new java.sql.Date(d2.getTime()));
		Mockito.doNothing().when(conn).commit();
		Mockito.doNothing().when(conn).close();
		
		// 16:00 is 57600 seconds; the differences are 7200 and 3600, so id 201 is expected.
		Date visitDate = Utils.parseDate("2019-12-11 16:00");
		
		// When
		long foundId = bpClient.findAppointmentIdByProximity(visitDate, Utils.buildReason(DRUG_REP_FULLNAME, COMPANY_NAME), 1000L);
		
		// Then: 15:00 is nearer to 16:00 than 14:00 is
		Assert.assertEquals(appId2, foundId);
	}	
}
