/*
 * Dispatches a request to the command registered under the given name, parsing credentials first
 * so that no command runs without them.
 */
package com.dravivo.cf.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.dravivo.cf.client.commands.Command;
import com.dravivo.cf.lib.MxCfCredentials;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class RequestHandler {

	private static final Logger logger = LogManager.getLogger(RequestHandler.class);

	private final CredentialsParser credentialsParser;
	Map<String, Command> commandMap = new HashMap<>();

	public RequestHandler(CredentialsParser credentialsParser, Iterable<Command> commands) {
		this.credentialsParser = credentialsParser;

		for (Command command : commands) {
			// A later command with the same name replaces the earlier one in the map.
			commandMap.put(command.getName(), command);
		}
	}

	public void performCommand(String commandName, JsonNode jsonNode, MxCfClientResult result) {
		Command command = commandMap.get(commandName);

		if (command == null) {
			logger.info("Incorrect command [" + commandName + "].");
			// HashMap key order is unspecified, so the listed names can appear in any order.
			String commandNames = StringUtils.collectionToCommaDelimitedString(commandMap.keySet());
			result.addError("Incorrect command [" + commandName + "]. Available commands are: " + commandNames);
			return;
		}

		MxCfCredentials credentials = credentialsParser.parseCredentials(jsonNode, result);

		// Null means the parser has already recorded why, so nothing more is added here.
		if (credentials == null) {
			return;
		}

		command.execute(jsonNode, credentials, result);
	}

}
