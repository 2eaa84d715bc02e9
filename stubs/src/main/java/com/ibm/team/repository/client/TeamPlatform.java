/*
 * Stand-in for the change-server client library, which no registry serves. It starts nothing:
 * the stand-in RTCChangeBuilder reads the server's data from a local file.
 */
package com.ibm.team.repository.client;

public class TeamPlatform {

	/**
	 * Empty here; the library's startup initializes the client platform, which it requires before
	 * any repository login.
	 */
	public static void startup() {
	}
}
