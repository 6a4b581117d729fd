package com.ralvetro.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class UpdaterTest {

	private static final Path BASE = Paths.get("target");
	private final Map<String, byte[]> served = new HashMap<>();
	private HttpServer server;

	@BeforeEach
	public void setUp() throws Exception {
		FileUtils.cleanDirectory(Files.createDirectories(BASE.resolve("app")).toFile());
		Files.createDirectories(BASE.resolve("tmp"));
		Files.createFile(BASE.resolve("app").resolve("qacoverage-100-exec.war"));
		server = HttpServer.create(new InetSocketAddress(8095), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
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
		server.stop(0);
	}

	private void serveDescriptor(String... fileNames) {
		StringBuilder json = new StringBuilder("[");
		for (String fileName : fileNames)
			json.append(json.length() > 1 ? "," : "").append("{\"fileName\":\"").append(fileName)
					.append("\",\"sqlBefore\":[],\"sqlAfter\":[]}");
		served.put("descriptor.json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
	}

	private String checkForUpdates() throws Exception {
		Main.main(new String[] { "check" });
		return new String(Files.readAllBytes(BASE.resolve("tmp").resolve("updater_details.json")),
				StandardCharsets.UTF_8);
	}

	@Test
	public void checkWritesTheNewerVersion() throws Exception {
		serveDescriptor("qacoverage-50-exec.war", "qacoverage-200-exec.war");
		assertEquals("{\"version\":200,\"hasUpdates\":true}", checkForUpdates());
	}

	@Test
	public void checkWritesNoUpdateWhenAllAreOlder() throws Exception {
		serveDescriptor("qacoverage-50-exec.war", "qacoverage-90-exec.war");
		assertEquals("{\"version\":0,\"hasUpdates\":false}", checkForUpdates());
	}

}
