/*
 * Runs the login, createApp and push commands end to end through MxCfClient.main, using the run
 * helper from MxCfClientTest, against the in-memory HTTPS server CfStandIn. A fresh server is
 * started before each test and stopped after it. Each test reads the program's JSON reply first.
 * Where a job changes state, the test then asks the server directly, through summary and bits,
 * what the job left behind.
 */
package com.dravivo.cf.client;

import static com.dravivo.cf.client.MxCfClientTest.CREDENTIALS;
import static com.dravivo.cf.client.MxCfClientTest.run;
import static com.dravivo.cf.client.MxCfClientTest.strings;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dravivo.cf.standin.CfStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three jobs, run as the program runs them, against the Cloud Foundry stand-in seeded from
 * stubs/foundation.json.
 */
class CloudFoundryJobsTest {

	/**
	 * The expected organizations array as login prints it, where %s is spliced in right after
	 * app2. Formatting with "" gives the seeded apps, and formatting with ",\"newapp\"" lists
	 * newapp last in org1's dev space.
	 */
	private static final String	ORGANIZATIONS	= "[{\"name\":\"org1\",\"spaces\":[{\"name\":\"dev\",\"apps\":[\"app1\",\"app2\"%s]},"
			+ "{\"name\":\"prod\",\"apps\":[]}]},{\"name\":\"org2\",\"spaces\":[{\"name\":\"test\",\"apps\":[\"app3\"]}]}]";

	private CfStandIn			standIn;
	private Path				folder;
	private Path				mdaFile;

	@BeforeEach
	void start(@TempDir Path folder) throws Exception {
		// A new server per test reseeds the in-memory state, so an app created or pushed in one
		// test is never seen by another. stop in the AfterEach frees port 443 for the next start.
		standIn = new CfStandIn(CfStandIn.class.getResourceAsStream("/foundation.json"));
		standIn.start();
		this.folder = folder;
		mdaFile = folder.resolve("app.mda");
		// The MDA is a zip with one entry, model/app.json holding {}. Its exact bytes are compared
		// later with what the server received.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(mdaFile))) {
			zip.putNextEntry(new ZipEntry("model/app.json"));
			zip.write("{}".getBytes());
		}
	}

	@AfterEach
	void stop() {
		standIn.stop();
	}

	/** Runs the command with its request in a file, as -input reads it. */
	private JsonNode runFromFile(String command, String appName, String more) throws Exception {
		// Every request file targets org1/dev with java_buildpack. more is a raw JSON fragment
		// placed after a comma, so it must be name:value pairs, e.g. "domain":"org1.example.com".
		Path request = Files.writeString(folder.resolve("request.json"), "{" + CREDENTIALS + ",\"mdafile\":\"" + mdaFile
				+ "\",\"appname\":\"" + appName + "\",\"organization\":\"org1\",\"space\":\"dev\",\"buildpack\":\"java_buildpack\","
				+ more + "}");
		return run("", command, "-input", request.toString());
	}

	/**
	 * Status exception marks a failure reported while talking to the server, unlike fail for input
	 * checks. The errors list must hold exactly this one message.
	 */
	private static void assertException(JsonNode reply, String error) {
		assertEquals(List.of(error), strings(reply.get("errors")));
		assertEquals("exception", reply.get("status").asText());
	}

	@Test
	void loginListsOrganizationsSpacesAppsAndDomains() throws Exception {
		JsonNode reply = run("{" + CREDENTIALS + "}", "login");

		assertEquals("success", reply.get("status").asText());
		// The arrays are compared as text, so app order and the empty prod space both count.
		assertEquals(String.format(ORGANIZATIONS, ""), reply.get("organizations").toString());
		// shared and private domains arrive in no fixed order
		assertEquals(List.of("apps.example.com", "org1.example.com"), strings(reply.get("domains")).stream().sorted().toList());
	}

	@Test
	void loginWithAWrongPasswordIsRefused() throws Exception {
		JsonNode reply = run("{\"username\":\"developer\",\"password\":\"wrong\",\"cf_url\":\"localhost\"}", "login");

		// The message is the exception class name, " : ", then its text. The server's token
		// endpoint answers 401 with unauthorized and Bad credentials.
		assertException(reply, "org.cloudfoundry.uaa.UaaException : unauthorized: Bad credentials");
		assertFalse(reply.has("organizations"));
	}

	@Test
	void createAppPushesTheMdaAsAStoppedAppWithItsRoute() throws Exception {
		JsonNode reply = runFromFile("createApp", "newapp", "\"domain\":\"org1.example.com\"");

		assertEquals("success", reply.get("status").asText(), reply.toString());
		JsonNode app = standIn.summary("newapp");
		assertEquals("STOPPED", app.get("state").asText());
		// The server's createApp defaults memory to 1024, so the 512 must come from the client's
		// request.
		assertEquals(512, app.get("memory").asInt());
		assertEquals("java_buildpack", app.get("buildpack").asText());
		assertEquals("newapp", app.get("routes").get(0).get("host").asText());
		assertEquals("org1.example.com", app.get("routes").get(0).get("domain").get("name").asText());
		assertArrayEquals(Files.readAllBytes(mdaFile), standIn.bits("newapp"));

		// Signing in again lists the new app after app1 and app2, because the server keeps
		// resources in insertion order.
		JsonNode login = run("{" + CREDENTIALS + "}", "login");
		assertEquals(String.format(ORGANIZATIONS, ",\"newapp\""), login.get("organizations").toString());
	}

	@Test
	void createAppWithAHostTakenInAnotherSpaceReportsTheError() throws Exception {
		JsonNode reply = runFromFile("createApp", "app3", "\"domain\":\"apps.example.com\"");

		// The server's mapRoute refuses a route whose space differs from the app's, and that
		// refusal is the whole reported error.
		assertException(reply, "org.cloudfoundry.client.v2.ClientV2Exception : CF-InvalidRelation(1002): "
				+ "The requested route relation is invalid: the app and route must belong to the same space");
	}

	@Test
	void pushSetsTheVariablesUploadsTheMdaAndStartsTheApp() throws Exception {
		JsonNode reply = runFromFile("push", "app2", "\"dravivo_admin_password\":\"Admin-1\"");

		assertEquals("success", reply.get("status").asText(), reply.toString());
		JsonNode app = standIn.summary("app2");
		assertEquals("STARTED", app.get("state").asText());
		assertEquals("Admin-1", app.get("environment_json").get("ADMIN_PASSWORD").asText());
		assertEquals("true", app.get("environment_json").get("DEVELOPMENT_MODE").asText());
		assertArrayEquals(Files.readAllBytes(mdaFile), standIn.bits("app2"));
	}

	@Test
	void pushToAnAppThatDoesNotExistChangesNothing() throws Exception {
		JsonNode reply = runFromFile("push", "ghost", "\"dravivo_admin_password\":\"Admin-1\"");

		assertException(reply, "java.lang.IllegalArgumentException : Application ghost does not exist");
		// summary gives null when no app has the name, so this shows the failed push created no
		// app.
		assertNull(standIn.summary("ghost"));
	}
}
