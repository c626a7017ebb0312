/*
 * Checks that Cfg's loaded settings give a non-empty host, database name, password, surgeries and
 * user, and prints a success line or the first field that fails. A second routine builds an "add"
 * appointment message and prints the id that BestPracticesService's proximity lookup returns.
 */
package com.ixlelin.drugrep.best.practices;

public class Test {

	public static void main(String[] args) {
		loadConfigTest();
	}
	
	private static void loadConfigTest(){
		// Runs before any getter, so the checks below see the loaded settings.
		Cfg.loadConfig();
		// The nesting reports only the first failing field, in the order host, name, password,
		// surgeries, user; the null test runs first so isEmpty is never called on null.
		if (Cfg.getDbHost()!=null && !Cfg.getDbHost().isEmpty()){
			if (Cfg.getDbName()!=null && !Cfg.getDbName().isEmpty()){
				if (Cfg.getPassword()!=null && !Cfg.getPassword().isEmpty()){
					if (Cfg.getSurgeries()!=null && !Cfg.getSurgeries().isEmpty()){
						if (Cfg.getUser()!=null && !Cfg.getUser().isEmpty()){
							System.out.println("[TEST SUCCESS]");
						}else{
							System.out.println("[TEST FAIL] User is empty");
						}
					}else{
						System.out.println("[TEST FAIL] surgeries is empty");
					}
				}else{
					System.out.println("[TEST FAIL] password is empty");
				}
			}else{
				System.out.println("[TEST FAIL] dbname is empty");
			}
		}else{
			System.out.println("[TEST FAIL] host is empty");
		}

	}
	
	private static void findAppointmentIdByProximityTest() {
		// The service gets the same surgery id that the message sets below.
		BestPracticesService bestService = new BestPracticesService(301L);
		
		AppointmentMessageDTO newApp2 = new AppointmentMessageDTO();
		newApp2.setCompany("Bayer International");
		newApp2.setDate("2015-03-04 13:00");
		newApp2.setDoctorName("Frederick");
		newApp2.setDoctorSurname("Findacure");
		newApp2.setDrugRepName("Alex");
		newApp2.setDrugRepSurname("Sample");
		newApp2.setEventType("add");
		newApp2.setIdSurgery(301L);
		newApp2.setPmComment("PM Comment");
		
		long appID = bestService.findAppointmentIdByProximity(newApp2);
		// Prints the returned id, labelled as the appointment to remove.
		System.out.println("appointment a eliminar "+appID);
	}

}
