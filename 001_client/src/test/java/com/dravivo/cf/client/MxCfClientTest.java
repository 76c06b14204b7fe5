/*
 * Checks the argument, input and property rules of MxCfClient, each by feeding main a request and
 * reading its one JSON reply. It also holds the helpers that CloudFoundryJobsTest imports: run,
 * which swaps standard input and output around a call to main; strings; and the CREDENTIALS
 * fragment. No server is started in this class.
 */
package com.dravivo.cf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules that every command rests on, each read from the program's one JSON reply.
 */
class MxCfClientTest {

	/**
	 * A JSON fragment without braces, spliced into request bodies. Login with it succeeds in
	 * CloudFoundryJobsTest.
	 */
	static final String CREDENTIALS = "\"username\":\"developer\",\"password\":\"developer-password\",\"cf_url\":\"localhost\"";

	/** Runs the program as its main method does, with the given standard input, and reads its reply. */
	static JsonNode run(String input, String... arguments) throws Exception {
		// The real streams are kept and restored in finally, so a main that throws still leaves
		// System.in and System.out as they were for later tests.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
			// The stream flushes automatically and writes UTF-8, so all that main prints is in
			// reply before it is parsed.
			System.setOut(new PrintStream(reply, true, StandardCharsets.UTF_8));
			MxCfClient.main(arguments);
		}
		finally {
			System.setIn(in);
			System.setOut(out);
		}
		// The whole output is parsed as one JSON tree, so any other text main printed to standard
		// output would make this throw.
		return new ObjectMapper().readTree(reply.toString(StandardCharsets.UTF_8));
	}

	static List<String> strings(JsonNode array) {
		return new ObjectMapper().convertValue(array, List.class);
	}

	/**
	 * The errors must match in count and in order.
	 */
	private static void assertFails(JsonNode reply, String... errors) {
		assertEquals(List.of(errors), strings(reply.get("errors")));
		assertEquals("fail", reply.get("status").asText());
	}

	@Test
	void takesOneCommandNameAndOnlyTheInputOption() throws Exception {
		// Two command names break the one-argument rule. -output is refused because -input is the
		// only option allowed.
		assertFails(run("{}", "login", "push"), "Incorrect number of arguments, one expected.");
		assertFails(run("{}", "-output", "reply.json", "login"), "Incorrect options, only -input <INPUTFILE> allowed.");
	}

	@Test
	void reportsAMissingInputFileAndInputThatIsNotJson() throws Exception {
		assertFails(run("{}", "login", "-input", "no-such-request.json"), "Input file [no-such-request.json] not found");
		assertFails(run("{\"username\":", "login"), "Unable to process JSON.");
	}

	@Test
	void anUnknownCommandListsTheRegisteredOnes() throws Exception {
		JsonNode reply = run("{" + CREDENTIALS + "}", "deploy");
		String error = strings(reply.get("errors")).get(0);
		// Only the prefix and the presence of the three command names are checked, not their
		// order.
		assertTrue(error.startsWith("Incorrect command [deploy]. Available commands are: "), error);
		assertTrue(error.contains("login") && error.contains("createApp") && error.contains("push"), error);
		assertEquals("fail", reply.get("status").asText());
	}

	@Test
	void everyMissingCredentialIsReported() throws Exception {
		// The expected list shows that an empty password passes while a number for cf_url is
		// reported as not found.
		assertFails(run("{\"password\":\"\",\"cf_url\":42}", "login"), "no username found", "no cf_url found");
	}

	@Test
	void commandsCheckTheirPropertiesAndTheMdaFileBeforeSigningIn() throws Exception {
		// Every missing property is listed at once, in a fixed order per command. appname is given
		// here, so only the other five appear.
		assertFails(run("{" + CREDENTIALS + ",\"appname\":\"newapp\"}", "createApp"),
				"Mandatory property [mdafile] not specified", "Mandatory property [organization] not specified",
				"Mandatory property [space] not specified", "Mandatory property [domain] not specified",
				"Mandatory property [buildpack] not specified");
		assertFails(run("{" + CREDENTIALS + "}", "push"), "Mandatory property [mdafile] not specified",
				"Mandatory property [appname] not specified", "Mandatory property [dravivo_admin_password] not specified",
				"Mandatory property [organization] not specified", "Mandatory property [space] not specified",
				"Mandatory property [buildpack] not specified");

		// All properties are present but the MDA path does not exist. Both commands give the same
		// message, quoting the path as given.
		String request = CREDENTIALS + ",\"mdafile\":\"no-such.mda\",\"appname\":\"app1\",\"organization\":\"org1\","
				+ "\"space\":\"dev\",\"buildpack\":\"java_buildpack\"";
		assertFails(run("{" + request + ",\"domain\":\"apps.example.com\"}", "createApp"),
				"The MDA file 'no-such.mda' cannot be found.");
		assertFails(run("{" + request + ",\"dravivo_admin_password\":\"secret\"}", "push"),
				"The MDA file 'no-such.mda' cannot be found.");
	}
}
