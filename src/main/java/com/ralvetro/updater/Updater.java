/*
 * Runs a scheduled self-update of a locally installed web application, driven by a JSON descriptor
 * fetched over HTTP. Each run checks that the system service is running, then compares each
 * descriptor entry's version, parsed from its file name, with the version in the newest file in
 * the app directory. For each newer entry it stages SQL scripts, downloads the archive, stops the
 * service, starts the Apache web server, MySQL, an FTP server and the new app on a temporary port,
 * and runs the SQL scripts. It then tears these down again and restarts the service. Paths derive
 * from baseDir, the parent of the directory holding the running code, and every external step runs
 * as a shell command through Windows cmd or sh.
 */
package com.ralvetro.updater;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvetro.updater.models.DescriptorElement;
import com.ralvetro.updater.models.ServerConfig;
import com.ralvetro.updater.models.UpdateDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

public class Updater {

	private static final long PERIOD = 86400000L; // 24 hours in milliseconds
	/**
	 * Directory containing the running jar or classes directory, resolved once in the constructor;
	 * stays null if the code-source URI cannot be parsed.
	 */
	private String WORKINGDIR;
	private final Date midnight;
	private final long initialDelay;
	private final ObjectMapper objectMapper;
	/**
	 * Installation root, one level above WORKINGDIR; every app, tmp, conf, mysql, apache,
	 * ftpserver and jre path below is resolved against it.
	 */
	private String baseDir;
	/**
	 * Port the new app is started on during an update; it must be free beforehand, and its binding
	 * is the signal that the app came up.
	 */
	private final int tempPort;
	private final String downloadUrl;
	private final String serverUser;
	private final String serverPass;
	private final boolean isWindows;
	private final String serviceName;
	private final boolean credentialsRequired;

	/**
	 * Reads config.properties from the classpath and fixes every setting for the object's life; a
	 * missing or non-numeric temporary.port makes Integer.parseInt throw here.
	 */
	public Updater() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		this.midnight = calendar.getTime();
		this.initialDelay = midnight.getTime() - System.currentTimeMillis();
		this.objectMapper = new ObjectMapper();
		Properties props = loadPropertiesFile("config.properties");
		this.tempPort = Integer.parseInt(props.getProperty("temporary.port"));
		this.downloadUrl = props.getProperty("descriptor.url");
		this.serverUser = props.getProperty("server.user");
		this.serverPass = props.getProperty("server.password");
		// Only the exact string "true" enables Basic authentication; a missing key, "TRUE" or
		// "yes" all leave it off.
		this.credentialsRequired = "true".equals(props.getProperty("server.require-creds"));
		// Must be assigned before getRunningPath is called, because that method reads isWindows to
		// decide whether to strip the leading slash.
		this.isWindows = SystemUtils.IS_OS_WINDOWS;
		this.serviceName = isWindows ? "QACoverage" : "qacoverage.service";
		try {
			this.WORKINGDIR = getRunningPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		this.baseDir = this.WORKINGDIR + File.separator + "..";
	}

	/**
	 * Runs startUpdate on a pool thread 180000 ms (3 minutes) after this call, then once every
	 * PERIOD (24 hours).
	 */
	public void start() {
		ScheduledExecutorService execService = Executors.newScheduledThreadPool(5);
		execService.scheduleAtFixedRate(() -> startUpdate(), 180000, PERIOD, TimeUnit.MILLISECONDS);
	}

	/**
	 * Applies, in descriptor order, every entry newer than the installed app, then restarts the
	 * service once if any entry got as far as stopping it. Any exception thrown along the way ends
	 * the whole run and is only printed, so the remaining entries are skipped and resetService is
	 * not reached.
	 */
	public void startUpdate() {

		System.out.println("Checking for updates...");

		try {
			// Updates only happen while the service is up; a stopped service means no update at
			// all this run.
			if (!isProcessRunning(serviceName, isWindows))
				return;
			ServerConfig serverConfig = getServerProperties();
			boolean firstIteration = true;
			String jsonString = downloadDescriptor();
			Reader reader = new StringReader(jsonString);
			List<DescriptorElement> descriptorElements = objectMapper.readValue(reader,
					new TypeReference<List<DescriptorElement>>() {
					});
			// Descriptor order matters: a newer entry later in the list is compared against the
			// file installed by an earlier one.
			for (int i = 0; i < descriptorElements.size(); i++) {
				// Recomputed on each pass because a successful update places a new file in the app
				// directory, which becomes the newest.
				Long latestWarTimestamp = getLastestWarTimestamp();
				// The version is the file name with its first 11 and last 9 characters removed; a
				// 30-character name yields the 10 characters at indices 11 to 20, which must be
				// all digits or parseLong throws.
				Long descriptorVersion = Long.parseLong(descriptorElements.get(i).getFileName().substring(11,
						descriptorElements.get(i).getFileName().length() - 9));
				if (descriptorVersion > latestWarTimestamp) {
					File directory = new File(baseDir + File.separator + "mysql");
					fillSqlFiles(descriptorElements, i, directory);
					boolean downloadOutput = downloadNewWar(descriptorElements.get(i).getFileName());
					if (!downloadOutput) {
						System.out.println("Canceling the update, the new app is not found");
						System.out.println("");
						continue;
					}
					closeProcessIfOpen(serviceName, isWindows);
					// Stray processes are killed and the fixed ports checked only before the first
					// update in a run; later updates rely on the closeExecutables call that ends
					// the previous one.
					if (firstIteration) {
						closeExecutables(serverConfig, isWindows);
						checkPorts();
					}
					firstIteration = false;
					int exitValue = startApache(isWindows, serverConfig);
					if (exitValue != 0) {
						throw new Exception("An exception occured while starting apache");
					}
					startMysql(isWindows, serverConfig);
					exitValue = runSqlBefore(isWindows);
					if (exitValue != 0) {
						throw new Exception("An exception occured while starting apache");
					}
					exitValue = runFtpServer(isWindows);
					if (exitValue != 0) {
						throw new Exception("An exception occured while starting apache");
					}
					// A failed start is not fatal: the servers are closed, the downloaded file is
					// removed from the app directory so it is not picked as newest, and the loop
					// moves on to the next entry.
					if (!runNewWar(isWindows, descriptorElements.get(i).getFileName(), serverConfig.getServerIp(),
							serverConfig.getApachePort(), serverConfig.getMysqlPort(), serverConfig.getFtpPort())) {
						System.out.println("Canceling the update, the new app did not start");
						System.out.println("");
						closeExecutables(serverConfig, isWindows);
						Files.delete(Paths.get(baseDir + File.separator + "app" + File.separator
								+ descriptorElements.get(i).getFileName()));
						continue;
					}
					exitValue = runSqlAfter();
					if (exitValue != 0) {
						throw new Exception("An exception occured while starting apache");
					}
					closeExecutables(serverConfig, isWindows);
					deleteOldFiles();
				}
			}
			// firstIteration turns false only after the service was stopped, so the service is
			// restarted exactly when some entry reached that point.
			if (!firstIteration)
				resetService(isWindows, serverConfig, serviceName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes tmp/updater_details.json without installing anything. The flag is set if any entry is
	 * newer than the installed file, and the version recorded is that of the last such entry in
	 * list order. If none is newer, the object keeps the values it was built with.
	 */
	public void checkForUpdates() throws UnsupportedEncodingException, MalformedURLException, FileNotFoundException,
			IOException {
		String jsonString = downloadDescriptor();
		Reader reader = new StringReader(jsonString);
		String updateDetailsFilePath = baseDir + File.separator + "tmp" + File.separator + "updater_details.json";
		List<DescriptorElement> descriptorElements = objectMapper.readValue(reader,
				new TypeReference<List<DescriptorElement>>() {
				});
		UpdateDetails updateDetails = new UpdateDetails(0L, false);
		Long latestWarTimestamp = getLastestWarTimestamp();
		for (int i = 0; i < descriptorElements.size(); i++) {
			Long descriptorVersion = Long.parseLong(descriptorElements.get(i).getFileName().substring(11,
					descriptorElements.get(i).getFileName().length() - 9));
			if (descriptorVersion > latestWarTimestamp) {
				updateDetails.setHasUpdates(true);
				updateDetails.setVersion(descriptorVersion);
			}
		}
		objectMapper.writeValue(new File(updateDetailsFilePath), updateDetails);
	}

	private ServerConfig getServerProperties() throws IOException, Exception {
		ServerConfig serverConfig = new ServerConfig();
		String serverConfPath = baseDir + File.separator + "conf" + File.separator + "server_properties";
		String mysqlConfPath = baseDir + File.separator + "mysql" + File.separator + "my.ini";
		List<String> serverConfRows = Files.readAllLines(Paths.get(serverConfPath));
		if (serverConfRows.size() != 7)
			throw new Exception("Invalid server_properties file");
		serverConfig.setServerIp(serverConfRows.get(0).substring(10));
		serverConfig.setApachePort(Integer.parseInt(serverConfRows.get(2).substring(12)));
		serverConfig.setFtpPort(Integer.parseInt(serverConfRows.get(5).substring(9)));
		serverConfig.setAppPort(Integer.parseInt(serverConfRows.get(6).substring(9)));
		List<String> mysqlConfRows = Files.readAllLines(Paths.get(mysqlConfPath));
		serverConfig.setMysqlPort(Integer.parseInt(mysqlConfRows.get(3).substring(5)));
		return serverConfig;
	}

	/**
	 * Loads a classpath resource; an IOException is only reported, and the returned Properties is
	 * then empty, so later lookups give null.
	 */
	private Properties loadPropertiesFile(String filePath) {
		Properties prop = new Properties();
		try (InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(filePath)) {
			prop.load(resourceAsStream);
		} catch (IOException e) {
			System.err.println("Unable to load properties file : " + filePath);
		}
		return prop;
	}

	private void resetService(boolean isWindows, ServerConfig serverConfig, String serviceName) throws Exception {
		System.out.println("Resetting apache config");
		String confPath = baseDir + File.separator + "apache" + File.separator + "conf" + File.separator
				+ "httpd.conf";
		List<String> rows = Files.readAllLines(Paths.get(confPath));
		if (isWindows) {
			if (!rows.get(510).startsWith("#"))
				rows.set(510, "#" + rows.get(510));
			if (!rows.get(60).startsWith("#"))
				rows.set(60, "#" + rows.get(60));
			Files.write(Paths.get(confPath), rows);
			System.out.println("Apache config has been reset.");
			Runtime.getRuntime().exec("cmd /c net start " + serviceName);
			System.out.println("Service has been reopened");
		} else {
			rows.set(51, "Listen *:" + serverConfig.getApachePort());
			if (!rows.get(480).startsWith("#"))
				rows.set(480, "#" + rows.get(480));
			Files.write(Paths.get(confPath), rows);
			System.out.println("Apache config has been reset.");
			Runtime.getRuntime().exec(new String[] { "sh", "-c", "systemctl start " + serviceName });
			System.out.println("Service has been reopened");
		}
	}

	/**
	 * Launches the downloaded archive and reports whether it started listening on tempPort. On
	 * Windows it uses the bundled JRE with the working directory set to baseDir, so the relative
	 * ./app path resolves. Elsewhere it calls an install script.
	 */
	private boolean runNewWar(boolean isWindows, String fileName, String serverIp, int apachePort, int mysqlPort,
			int ftpPort) throws Exception {
		System.out.println("Running the app on port " + tempPort);
		Process process;
		if (isWindows) {
			ProcessBuilder processBuilder = new ProcessBuilder(
					baseDir + File.separator + "jre" + File.separator + "bin" + File.separator + "java",
					"-Dspring.profiles.active=onpremise", "-jar", "." + File.separator + "app" + File.separator + fileName,
					"--server.port=" + tempPort,
					"--spring.datasource.url=jdbc:mysql://localhost:" + mysqlPort
							+ "/qacoverage_rest_database?useSSL=false&createDatabaseIfNotExist=true&useUnicode=yes&characterEncoding=UTF-8&serverTimezone=Africa/Tunis&useLegacyDatetimeCode=false&allowPublicKeyRetrieval=true",
					"--ftp.name=" + serverIp, "--ftp.host=http://" + serverIp + ":" + apachePort,
					"--app.base.url=http://" + serverIp + ":" + tempPort,
					"--app.onpremise.base.url=http://" + serverIp + ":" + tempPort);
			processBuilder.directory(new File(baseDir));
			processBuilder.redirectErrorStream(true);
			process = processBuilder.start();
		} else {
			// With sh -c, the argument "sh" becomes $0 and the next three become $1 to $3, so the
			// file path, port and IP reach the script as separate quoted arguments rather than as
			// script text.
			process = Runtime.getRuntime().exec(new String[] { "sh", "-c",
					"/opt/qacoverage/conf/qacoverage startApp \"$1\" \"$2\" \"$3\"", "sh",
					baseDir + File.separator + "app" + File.separator + fileName, String.valueOf(tempPort), serverIp });
		}
		getOutput(process);
		int tries = 0;
		// The port counts as taken once the app binds it. Polling every 10 s, the 61st check gives
		// up, about 10 minutes. An exit with code 0 while the port stays free does not stop the
		// wait early.
		while (isPortAvailable(tempPort)) {
			// gives up when the start fails or after 10 minutes
			if ((!process.isAlive() && process.exitValue() != 0) || ++tries > 60)
				return false;
			TimeUnit.SECONDS.sleep(10);
		}
		System.out.println("App started");
		return true;
	}

	/**
	 * Echoes the child's standard output on a separate thread so that a full pipe does not stall
	 * the child while the caller waits on it.
	 */
	private void getOutput(Process process) {
		new Thread() {
			@Override
			public void run() {
				BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = null;
				try {
					while ((line = input.readLine()) != null) {
						System.out.println(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Force-stops anything left from a previous start so the fixed ports can be reused, then waits
	 * 10 s for the operating system to release them.
	 */
	private void closeExecutables(ServerConfig serverConfig, boolean isWindows) throws Exception {
		System.out.println("Closing running apps...");
		if (isWindows) {
			Runtime.getRuntime().exec("cmd /c taskkill /F /IM httpd.exe /T");
			Runtime.getRuntime().exec("cmd /c taskkill /F /IM mysqld.exe /T");

			// findstr matches "21" anywhere in a netstat line, and only the first matching line is
			// acted on.
			Process proc = Runtime.getRuntime().exec("cmd /c netstat -ano | findstr 21");
			proc.waitFor();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String s = null;
			if ((s = stdInput.readLine()) != null) {
				// The last space-separated token of a netstat -ano line is the owning PID; the
				// substring keeps the leading space.
				int index = s.lastIndexOf(" ");
				String sc = s.substring(index, s.length());
				Runtime.getRuntime().exec("cmd /c taskkill /PID " + sc + " /T /F");
			}
			proc = Runtime.getRuntime().exec("cmd /c netstat -ano | findstr " + tempPort);
			proc.waitFor();
			stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			s = null;
			if ((s = stdInput.readLine()) != null) {
				int index = s.lastIndexOf(" ");
				String sc = s.substring(index, s.length());
				Runtime.getRuntime().exec("cmd /c taskkill /PID" + sc + " /T /F");
			}
			stdInput.close();
		} else {
			// Stops Apache with its own control script, then kills whatever listens on the MySQL,
			// FTP, temporary and port-21 ports, as found by lsof. Each command is waited for in
			// turn.
			Process process = Runtime.getRuntime().exec(
					baseDir + File.separator + "apache" + File.separator + "bin" + File.separator + "apachectl -k stop");
			getOutput(process);
			process.waitFor();
			process = Runtime.getRuntime().exec(new String[] { "sh", "-c",
					"kill -9 $(sudo lsof -t -i:" + serverConfig.getMysqlPort() + ")" });
			getOutput(process);
			process.waitFor();
			process = Runtime.getRuntime().exec(new String[] { "sh", "-c",
					"kill -9 $(sudo lsof -t -i:" + serverConfig.getFtpPort() + ")" });
			getOutput(process);
			process.waitFor();
			process = Runtime.getRuntime().exec(new String[] { "sh", "-c", "kill -9 $(sudo lsof -t -i:" + tempPort + ")" });
			getOutput(process);
			process.waitFor();
			process = Runtime.getRuntime().exec(new String[] { "sh", "-c", "kill -9 $(sudo lsof -t -i:21)" });
			getOutput(process);
			process.waitFor();
		}
		TimeUnit.SECONDS.sleep(10);
		System.out.println("Running apps closed.");
	}

	/**
	 * Writes the entry's SQL lists to sqlBefore.sql and sqlAfter.sql in directory. An empty list
	 * deletes the matching file instead, so a script left by an earlier entry is not run again,
	 * since runSqlBefore and runSqlAfter act only on files that exist.
	 */
	private void fillSqlFiles(List<DescriptorElement> descriptorElements, int i, File directory)
			throws IOException, InterruptedException {
		if (descriptorElements.get(i).getSqlBefore().size() > 0) {
			FileWriter beforeFileWriter = new FileWriter(directory + File.separator + "sqlBefore.sql");
			for (String line : descriptorElements.get(i).getSqlBefore()) {
				beforeFileWriter.write(line);
			}
			beforeFileWriter.close();
		} else {
			Files.deleteIfExists(Paths.get(directory + File.separator + "sqlBefore.sql"));
		}
		if (descriptorElements.get(i).getSqlAfter().size() > 0) {
			FileWriter afterFileWriter = new FileWriter(directory + File.separator + "sqlAfter.sql");
			for (String line : descriptorElements.get(i).getSqlAfter()) {
				afterFileWriter.write(line);
			}
			afterFileWriter.close();
		} else {
			Files.deleteIfExists(Paths.get(directory + File.separator + "sqlAfter.sql"));
		}
	}

	/**
	 * Fails the update when any of the fixed ports 8333, 8085, 3306 or 21, or tempPort, cannot be
	 * bound after closeExecutables.
	 */
	private void checkPorts() throws Exception {
		if (!isPortAvailable(8333) || !isPortAvailable(8085) || !isPortAvailable(3306) || !isPortAvailable(21)
				|| !isPortAvailable(tempPort)) {
			throw new Exception("Some ports are still open");
		}
	}

	/**
	 * Returns false without throwing when the name is not a single plain file name or the server
	 * cannot be opened. Otherwise it saves the file to tmp and copies it into app, replacing any
	 * file of the same name.
	 */
	private boolean downloadNewWar(String fileName) throws IOException {
		System.out.println("Downloading new app...");
		if (!isPlainFileName(fileName)) {
			return false;
		}
		URL url = new URL(downloadUrl + fileName);
		URLConnection urlConnection = url.openConnection();
		if (credentialsRequired) {
			String basicAuthenticationEncoded = Base64.getEncoder()
					.encodeToString((serverUser + ":" + serverPass).getBytes("UTF-8"));
			urlConnection.setRequestProperty("Authorization", "Basic " + basicAuthenticationEncoded);
		}
		InputStream inputStream;
		try {
			// getInputStream is where a connection failure or an HTTP error surfaces, so catching
			// here turns an absent file into a cancelled entry.
			inputStream = urlConnection.getInputStream();
		} catch (Exception exc) {
			return false;
		}
		Files.copy(inputStream, Paths.get(baseDir + File.separator + "tmp" + File.separator + fileName),
				StandardCopyOption.REPLACE_EXISTING);
		inputStream.close();
		Files.copy(Paths.get(baseDir + File.separator + "tmp" + File.separator + fileName),
				Paths.get(baseDir + File.separator + "app" + File.separator + fileName),
				StandardCopyOption.REPLACE_EXISTING);
		System.out.println("New app downloaded.");
		return true;
	}

	/**
	 * Accepts only a single file-name component, such as "app-1.war". It rejects null, empty, "."
	 * and "..", and names with / or \ such as "../x.war", so the name cannot leave the tmp or app
	 * directory.
	 */
	private boolean isPlainFileName(String fileName) {
		if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")
				|| fileName.contains("/") || fileName.contains("\\")) {
			return false;
		}
		// Second check after the character tests: the platform's own parsing must also see exactly
		// one element equal to the input.
		Path path = Paths.get(fileName);
		return path.getNameCount() == 1 && path.getFileName().toString().equals(fileName);
	}

	/**
	 * Returns the launcher's exit code. On Windows, START /B returns as soon as the server is
	 * launched in the background, so the code reflects only the launch.
	 */
	private int runFtpServer(boolean isWindows) throws InterruptedException, Exception {
		System.out.println("Starting ftp server...");
		Process process;
		if (isWindows) {
			process = Runtime.getRuntime().exec("cmd /c START \"ftpserver\" /B \"" + baseDir + File.separator
					+ "ftpserver" + File.separator + "bin" + File.separator + "ftpd.bat\" ./res/conf/ftpd-typical.xml");
		} else {
			process = Runtime.getRuntime().exec(new String[] { "sh", "-c", "/opt/qacoverage/conf/qacoverage startFtp" });
		}
		return checkForErrors(process);
	}

	/**
	 * Feeds mysql/sqlBefore.sql to the bundled client as root; returns 0 when the file does not
	 * exist.
	 */
	private int runSqlBefore(boolean isWindows) throws InterruptedException, Exception {
		System.out.println("Running sql before file...");
		File sqlBeforeFile = new File(baseDir + File.separator + "mysql" + File.separator + "sqlBefore.sql");
		if (sqlBeforeFile.exists()) {
			Process process;
			// On Windows the command first changes into baseDir so the relative ./mysql paths
			// resolve; elsewhere absolute paths are used.
			if (isWindows) {
				sqlBeforeFile = new File("." + File.separator + "mysql" + File.separator + "sqlBefore.sql");
				String mysqlCommand = "." + File.separator + "mysql" + File.separator + "bin" + File.separator
						+ "mysql -u root < " + sqlBeforeFile;
				process = Runtime.getRuntime().exec("cmd /c cd " + baseDir + " && " + mysqlCommand);
			} else {
				sqlBeforeFile = new File(baseDir + File.separator + "mysql" + File.separator + "sqlBefore.sql");
				String mysqlCommand = baseDir + File.separator + "mysql" + File.separator + "bin" + File.separator
						+ "mysql -u root < " + sqlBeforeFile;
				process = Runtime.getRuntime().exec(new String[] { "sh", "-c", mysqlCommand });
			}
			return checkForErrors(process);
		}
		System.out.println("Sql before file has been ran...");
		return 0;

	}

	/**
	 * Same as runSqlBefore but for sqlAfter.sql, run once the new app has started against the
	 * database.
	 */
	private int runSqlAfter() throws Exception {
		System.out.println("Running sql after file...");
		File sqlAfterFile = new File(baseDir + File.separator + "mysql" + File.separator + "sqlAfter.sql");
		if (sqlAfterFile.exists()) {
			Process process;
			if (isWindows) {
				sqlAfterFile = new File("." + File.separator + "mysql" + File.separator + "sqlAfter.sql");
				String mysqlCommand = "." + File.separator + "mysql" + File.separator + "bin" + File.separator
						+ "mysql -u root < " + sqlAfterFile;
				process = Runtime.getRuntime().exec("cmd /c cd " + baseDir + " && " + mysqlCommand);
			} else {
				sqlAfterFile = new File(baseDir + File.separator + "mysql" + File.separator + "sqlAfter.sql");
				String mysqlCommand = baseDir + File.separator + "mysql" + File.separator + "bin" + File.separator
						+ "mysql -u root < " + sqlAfterFile;
				process = Runtime.getRuntime().exec(new String[] { "sh", "-c", mysqlCommand });
			}
			return checkForErrors(process);
		}
		System.out.println("Sql after file has been ran...");
		return 0;
	}

	private int startApache(boolean isWindows, ServerConfig serverConfig) throws Exception {
		System.out.println("Starting apache web server ...");
		String confPath = baseDir + File.separator + "apache" + File.separator + "conf" + File.separator
				+ "httpd.conf";
		List<String> rows = Files.readAllLines(Paths.get(confPath));
		int exitValue = 0;
		// Points the status page at the app port before Apache serves it.
		updateIndexHtml(serverConfig);
		if (isWindows) {
			if (rows.get(510).startsWith("#"))
				rows.set(510, rows.get(510).substring(1));
			if (rows.get(60).startsWith("#"))
				rows.set(60, rows.get(60).substring(1));
			Files.write(Paths.get(confPath), rows);
			Process process = Runtime.getRuntime()
					.exec("cmd /c cd " + baseDir + " && start \"HttpService\" /B ." + File.separator + "apache"
							+ File.separator + "bin" + File.separator + "httpd.exe");
			exitValue = checkForErrors(process);
			if (exitValue == 0)
				System.out.println("Apache server started.");
		} else {
			rows.set(51, "Listen *:" + serverConfig.getAppPort());
			if (rows.get(480).startsWith("#"))
				rows.set(480, rows.get(480).substring(1));
			Files.write(Paths.get(confPath), rows);
			Process process = Runtime.getRuntime().exec("sh -c " + baseDir + File.separator + "apache" + File.separator
					+ "bin" + File.separator + "apachectl -k start");
			exitValue = checkForErrors(process);
			if (exitValue == 0) {
				System.out.println("Apache server started.");
			}
		}
		return exitValue;
	}

	private void updateIndexHtml(ServerConfig serverConfig) throws IOException {
		String indexPath = baseDir + File.separator + "ftpserver" + File.separator + "files" + File.separator
				+ "updater" + File.separator + "index.html";
		List<String> rows = Files.readAllLines(Paths.get(indexPath));
		rows.set(92, "const url=\"http://" + serverConfig.getServerIp() + ":" + serverConfig.getAppPort()
				+ "/api/server/status\"");
		Files.write(Paths.get(indexPath), rows);
	}

	/**
	 * Returns the command's exit code. On a nonzero code it also copies the process's error stream
	 * to the console, one character at a time, before returning.
	 */
	private int checkForErrors(Process process) throws InterruptedException, Exception {
		getOutput(process);
		int exitValue = process.waitFor();
		if (exitValue == 0) {
			return exitValue;
		}
		System.out.println("Failed to execute the following command: due to the following error(s): " + exitValue);
		try {
			InputStream errorStream = process.getErrorStream();
			int c;
			while ((c = errorStream.read()) != -1) {
				System.out.print((char) c);
			}
			return exitValue;
		} catch (Exception e) {
			throw e;
		}
	}

	private void startMysql(boolean isWindows, ServerConfig serverConfig) throws Exception {
		System.out.println("Starting mysql server...");
		Path path = Paths.get(baseDir + File.separator + "mysql" + File.separator + "my.ini");
		int port = Integer.parseInt(Files.readAllLines(path).get(1).substring(5));
		if (isWindows) {
			String mysqlCommand = "." + File.separator + "mysql" + File.separator + "bin" + File.separator + "mysqld";
			String args = " --defaults-file=." + File.separator + "mysql" + File.separator + "my.ini";
			Process process = Runtime.getRuntime()
					.exec("cmd /c cd " + baseDir + " && start \"MysqlService\" /B " + mysqlCommand + args);
			int exitValue = checkForErrors(process);
			if (exitValue != 0) {
				throw new Exception("An error occured when starting mysql");
			}
		} else {
			Process process = Runtime.getRuntime()
					.exec(new String[] { "sh", "-c", "/opt/qacoverage/conf/qacoverage startMysql" });
			int exitValue = checkForErrors(process);
			if (exitValue != 0) {
				throw new Exception("An error occured when starting mysql");
			}
		}
		// No time limit: polls every 5 s for as long as the port stays free.
		while (isPortAvailable(port)) {
			TimeUnit.SECONDS.sleep(5);
		}
		System.out.println("Mysql server started.");
	}

	/**
	 * Binding and immediately closing a socket succeeds only when nothing holds the port, so true
	 * means free and false means in use.
	 */
	boolean isPortAvailable(int port) {
		try {
			new ServerSocket(port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * On Windows, scans sc query output for a line containing RUNNING and treats end of output
	 * without one as stopped. Elsewhere, systemctl is-active --quiet exits 0 only for an active
	 * unit.
	 */
	private boolean isProcessRunning(String serviceName, boolean isWindows) throws Exception {
		if (isWindows) {
			Process process = null;
			Scanner reader = null;
			try {
				process = Runtime.getRuntime().exec("sc query " + serviceName);
				reader = new Scanner(process.getInputStream(), "UTF-8");
				boolean serviceIsRunning = false;
				while (!serviceIsRunning) {
					if (!reader.hasNextLine()) {
						System.out.println("Service is closed, aborting update...");
						return false;
					}
					String line = reader.nextLine();
					if (line.contains("RUNNING"))
						return true;
				}
			} catch (IOException e) {
				throw e;
			} finally {
				reader.close();
			}
		} else {
			Process process = Runtime.getRuntime()
					.exec(new String[] { "sh", "-c", "systemctl is-active --quiet " + serviceName });
			int exitValue = process.waitFor();
			if (exitValue == 0)
				return true;
			else {
				System.out.println("Service is closed, aborting update...");
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops the service if it is running and waits for the stop. On non-Windows systems it also
	 * pauses 3 s afterwards.
	 */
	private void closeProcessIfOpen(String serviceName, boolean isWindows) throws Exception {
		Process process = null;
		Scanner reader = null;
		if (isWindows) {
			System.out.println("Closing Service...");
			try {
				process = Runtime.getRuntime().exec("sc query " + serviceName);
				reader = new Scanner(process.getInputStream(), "UTF-8");
				while (reader.hasNextLine()) {
					String line = reader.nextLine();
					if (line.contains("RUNNING")) {
						String closeServiceCmd = "sc stop \"" + serviceName + "\"";
						process = Runtime.getRuntime().exec(closeServiceCmd);
					}
				}
			} catch (IOException e) {
				throw e;
			}
			// process refers to the last sc stop issued, or to the original query if the service
			// was not running, so the exit code reported is that command's.
			try {
				process.waitFor();
				int exitValue = process.waitFor();
				if (exitValue == 0) {
					System.out.println("Service closed.");
				} else {
					System.out.println("Failed to execute the following command: due to the following error(s):");
					try (BufferedReader b = new BufferedReader(new InputStreamReader(process.getErrorStream()));) {
						String line;
						while ((line = b.readLine()) != null) {
							System.out.println(line);
						}
					} catch (IOException e) {
						throw e;
					}
				}
			} catch (InterruptedException e) {
				throw e;
			} finally {
				reader.close();
			}
		} else {
			try {
				process = Runtime.getRuntime()
						.exec(new String[] { "sh", "-c", "systemctl is-active --quiet " + serviceName });
				int exitValue = process.waitFor();
				if (exitValue == 0) {
					System.out.println("Closing Service...");
					process = Runtime.getRuntime().exec(new String[] { "sh", "-c", "systemctl stop " + serviceName });
					process.waitFor();
				}
				System.out.println("Service closed.");
				TimeUnit.SECONDS.sleep(3);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Removes the app file with the oldest modification time and both staged SQL files. Run after
	 * a successful update, the newly copied file is the newest, so the one removed is the oldest
	 * one left.
	 */
	private void deleteOldFiles() throws IOException {
		File directory = new File(baseDir + File.separator + "app");
		File[] files = directory.listFiles(File::isFile);
		long lastModifiedTime = Long.MAX_VALUE;
		File chosenFile = null;
		if (files != null) {
			for (File file : files) {
				if (file.lastModified() < lastModifiedTime) {
					chosenFile = file;
					lastModifiedTime = file.lastModified();
				}
			}
		}
		if (chosenFile != null) {
			System.out.println("Deleting " + chosenFile.getName() + " ...");
			Files.deleteIfExists(Paths.get(baseDir + File.separator + "app" + File.separator + chosenFile.getName()));
			System.out.println(chosenFile.getName() + " deleted.");
		}
		Files.deleteIfExists(Paths.get(baseDir + File.separator + "mysql" + File.separator + "sqlBefore.sql"));
		Files.deleteIfExists(Paths.get(baseDir + File.separator + "mysql" + File.separator + "sqlAfter.sql"));
	}

	/**
	 * Picks the app file with the latest modification time and parses its version with the same
	 * 11-and-9 character trim used for descriptor names. File order is decided by timestamps, not
	 * by the parsed versions.
	 */
	private Long getLastestWarTimestamp() {
		File directory = new File(baseDir + File.separator + "app");
		File[] files = directory.listFiles(File::isFile);
		long lastModifiedTime = Long.MIN_VALUE;
		File chosenFile = null;
		if (files != null) {
			for (File file : files) {
				if (file.lastModified() > lastModifiedTime) {
					chosenFile = file;
					lastModifiedTime = file.lastModified();
				}
			}
		}
		return Long.parseLong(chosenFile.getName().substring(11, chosenFile.getName().length() - 9));
	}

	/**
	 * Fetches descriptor.json from the configured base URL, adding a Basic authentication header
	 * when credentialsRequired is set, and decodes the whole body as UTF-8.
	 */
	private String downloadDescriptor() throws UnsupportedEncodingException, MalformedURLException, IOException,
			FileNotFoundException {
		URL url = new URL(downloadUrl + "descriptor.json");
		URLConnection urlConnection = url.openConnection();
		if (credentialsRequired) {
			String basicAuthenticationEncoded = Base64.getEncoder()
					.encodeToString((serverUser + ":" + serverPass).getBytes("UTF-8"));
			urlConnection.setRequestProperty("Authorization", "Basic " + basicAuthenticationEncoded);
		}

		InputStream inputStream = urlConnection.getInputStream();

		String content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		inputStream.close();
		return content;
	}

	/**
	 * Returns the directory that holds the code's jar or class folder, using the platform
	 * separator.
	 */
	public String getRunningPath() throws URISyntaxException {
		String path = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		// For example, "/C:/inst/lib/app.jar" becomes "\C:\inst\lib" and then "C:\inst\lib" on
		// Windows; on other systems "/opt/inst/lib/app.jar" becomes "/opt/inst/lib".
		path = path.substring(0, path.lastIndexOf("/")).replace("/", File.separator);
		if (isWindows) {
			return path.substring(1);
		}
		return path;
	}

}
