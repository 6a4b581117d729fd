/*
 * Mutable holder for a server address and four port numbers: Apache, FTP, application and MySQL.
 * The int ports read 0 until set. No setter checks its value, so any string or int, including null
 * or a negative number, is stored as given.
 */
package com.ralvetro.updater.models;

public class ServerConfig {

	private String serverIp;
	private int apachePort;
	private int ftpPort;
	private int appPort;
	private int mysqlPort;

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getApachePort() {
		return apachePort;
	}

	public void setApachePort(int apachePort) {
		this.apachePort = apachePort;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}

	public int getAppPort() {
		return appPort;
	}

	public void setAppPort(int appPort) {
		this.appPort = appPort;
	}

	public int getMysqlPort() {
		return mysqlPort;
	}

	public void setMysqlPort(int mysqlPort) {
		this.mysqlPort = mysqlPort;
	}

}
