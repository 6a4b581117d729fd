/*
 * Integration tests that drive the Updater against a local HTTP server that serves a descriptor
 * and WAR files from an in-memory map. Before each test, target/app and target/tmp are emptied, an
 * installed WAR at version 100 is seeded, and the server is started with Basic authentication.
 * Check tests run Main with check and compare the JSON written to tmp. Update tests call
 * startUpdate, then inspect the app folder, MySQL data, config files and the qacoverage.service
 * state through systemctl. They therefore need that unit and a shell on the host.
 */
package com.ralvetro.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class UpdaterTest {

	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	private static final Path BASE = Paths.get("target");
	/**
	 * Keys are request paths without the leading slash; a missing key makes the handler answer
	 * 404.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	private HttpServer server;

	@BeforeEach
	public void setUp() throws Exception {
		// Creates each folder if it is absent, then empties it, so the file listings asserted
		// later see nothing from earlier tests.
		FileUtils.cleanDirectory(Files.createDirectories(BASE.resolve("app")).toFile());
		FileUtils.cleanDirectory(Files.createDirectories(BASE.resolve("tmp")).toFile());
		// The empty file stands for the installed version 100: the check tests treat 50 and 90 as
		// older and 200 as newer.
		Files.createFile(BASE.resolve("app").resolve("qacoverage-100-exec.war"));
		// Binds a fixed port, so creation fails if another process holds it; a backlog of 0 uses
		// the system default.
		server = HttpServer.create(new InetSocketAddress(8095), 0);
		server.createContext("/", exchange -> {
			// Dropping the first character turns /descriptor.json into the map key
			// descriptor.json.
			byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
			// A length of -1 tells HttpExchange there is no body, which is used for the 404 case.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		}).setAuthenticator(new BasicAuthenticator("updater") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return "updater".equals(user) && "secret".equals(password);
			}
		});
		server.start();
	}

	@AfterEach
	public void tearDown() {
		// Stops at once, freeing the fixed port for the next test's setUp.
		server.stop(0);
	}

	private void serve(String fileName, String body) {
		served.put(fileName, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The SQL arguments are pasted raw into the arrays, so callers pass already-quoted,
	 * comma-separated text, or "" for an empty array. For example, element(200, "", "") names
	 * qacoverage-200-exec.war with two empty arrays.
	 */
	private static String element(long version, String sqlBefore, String sqlAfter) {
		return "{\"fileName\":\"qacoverage-" + version + "-exec.war\",\"sqlBefore\":[" + sqlBefore
				+ "],\"sqlAfter\":[" + sqlAfter + "]}";
	}

	private String checkForUpdates() throws Exception {
		Main.main(new String[] { "check" });
		return new String(Files.readAllBytes(BASE.resolve("tmp").resolve("updater_details.json")),
				StandardCharsets.UTF_8);
	}

	private static int systemctl(String command) throws Exception {
		// Returns the exit code of systemctl; with is-active --quiet, 0 means the unit is active.
		return new ProcessBuilder("sh", "-c", "systemctl " + command + " qacoverage.service").start().waitFor();
	}

	/**
	 * Polls at most 50 times, 100 ms apart (about five seconds), then returns a fresh check, so 0
	 * means the service came up within that wait.
	 */
	private static int serviceStateSoon() throws Exception {
		for (int i = 0; i < 50 && systemctl("is-active --quiet") != 0; i++)
			Thread.sleep(100);
		return systemctl("is-active --quiet");
	}

	@Test
	public void checkWritesTheNewerVersion() throws Exception {
		serve("descriptor.json", "[" + element(50, "", "") + "," + element(200, "", "") + "]");
		// Of 50 and 200, only 200 is above the installed 100.
		assertEquals("{\"version\":200,\"hasUpdates\":true}", checkForUpdates());
	}

	@Test
	public void checkWritesNoUpdateWhenAllAreOlder() throws Exception {
		serve("descriptor.json", "[" + element(50, "", "") + "," + element(90, "", "") + "]");
		assertEquals("{\"version\":0,\"hasUpdates\":false}", checkForUpdates());
	}

	@Test
	@Timeout(300)
	public void updateInstallsTheNewWarWithItsSql() throws Exception {
		// Removes earlier data, so the items.frm check can only pass if the descriptor's SQL ran.
		FileUtils.deleteDirectory(BASE.resolve("mysql").resolve("data").toFile());
		// Only version 200 has a WAR served, and the listing below expects it to replace 100 even
		// though 300 is listed.
		serve("descriptor.json", "[" + element(200, "\"CREATE DATABASE updater_test;\"",
				"\"CREATE TABLE updater_test.items (id INT);\",\"SELECT REPEAT('x', 100000);\"") + ","
				+ element(300, "", "") + "]");
		serve("qacoverage-200-exec.war", "new war");
		assertEquals(0, systemctl("start"));
		Updater updater = new Updater();
		updater.startUpdate();
		assertArrayEquals(new String[] { "qacoverage-200-exec.war" }, BASE.resolve("app").toFile().list());
		assertTrue(Files.exists(BASE.resolve("mysql").resolve("data").resolve("updater_test").resolve("items.frm")));
		List<String> conf = Files.readAllLines(BASE.resolve("apache").resolve("conf").resolve("httpd.conf"));
		assertEquals("Listen *:8085", conf.get(51));
		assertTrue(conf.get(480).startsWith("#"));
		assertEquals("const url=\"http://127.0.0.1:8333/api/server/status\"", Files
				.readAllLines(BASE.resolve("ftpserver").resolve("files").resolve("updater").resolve("index.html")).get(92));
		assertEquals(0, serviceStateSoon());
		assertTrue(updater.isPortAvailable(3306));
		assertTrue(updater.isPortAvailable(8444));
	}

	@Test
	@Timeout(300)
	public void updateRestoresTheServiceWhenTheNewWarDoesNotStart() throws Exception {
		// The empty WAR served for 200 is expected not to start, so the assertions require the 100
		// WAR and a running service afterwards.
		serve("descriptor.json", "[" + element(200, "", "") + "]");
		serve("qacoverage-200-exec.war", "");
		assertEquals(0, systemctl("start"));
		Updater updater = new Updater();
		updater.startUpdate();
		assertArrayEquals(new String[] { "qacoverage-100-exec.war" }, BASE.resolve("app").toFile().list());
		assertEquals(0, serviceStateSoon());
		assertTrue(updater.isPortAvailable(3306));
	}

	@Test
	public void updateRunsNoSqlOfAnEarlierWarNotFound() throws Exception {
		// Version 150 has SQL but no WAR served; neither SQL file may be written for it.
		serve("descriptor.json", "[" + element(150, "\"CREATE DATABASE stale_db;\"", "\"DROP DATABASE stale_db;\"")
				+ "," + element(200, "", "") + "]");
		assertEquals(0, systemctl("start"));
		new Updater().startUpdate();
		assertFalse(Files.exists(BASE.resolve("mysql").resolve("sqlBefore.sql")));
		assertFalse(Files.exists(BASE.resolve("mysql").resolve("sqlAfter.sql")));
	}

	@Test
	public void updateAbortsWhileTheServiceIsInactive() throws Exception {
		serve("descriptor.json", "[" + element(200, "", "") + "]");
		serve("qacoverage-200-exec.war", "new war");
		// With the service stopped, the update must leave the installed WAR in place and download
		// nothing to tmp.
		assertEquals(0, systemctl("stop"));
		new Updater().startUpdate();
		assertArrayEquals(new String[] { "qacoverage-100-exec.war" }, BASE.resolve("app").toFile().list());
		assertFalse(Files.exists(BASE.resolve("tmp").resolve("qacoverage-200-exec.war")));
	}

}
