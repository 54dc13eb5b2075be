package valvadex.agent;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class SecurityMasterTest {

	@Test
	public void namePatternTakesTypeIpPortAndCommand() {
		Properties saved = (Properties) System.getProperties().clone();
		try {
			System.setProperty("valvadex.type", "TOMCAT");
			System.setProperty("valvadex.port", "8080");
			System.setProperty("sun.java.command", "/opt/app/shop.jar --debug");
			byte[] ip = { 10, 1, 2, (byte) 200 };
			assertEquals("TC-2-200-8080-shop", SecurityMaster.name("{type}-{ip2}-{ip3}-{port}-{cmd1}", ip));
			System.setProperty("sun.java.command", "com.acme.Main a b");
			assertEquals("x-Main", SecurityMaster.name("x-{cmd1}", ip));
		} finally {
			System.setProperties(saved);
		}
	}
}
