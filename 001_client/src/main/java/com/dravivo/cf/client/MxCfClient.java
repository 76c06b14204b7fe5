/*
 * Turns one command-line call into one JSON report on standard output. doProcess parses the
 * options and may swap standard input for the named file. It then reads the request JSON from
 * standard input and hands it to the request handler, recording any failure in the shared result
 * and stopping early. main wraps this so that even an unexpected throwable becomes an error entry,
 * then prints the result once.
 */
package com.dravivo.cf.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.dravivo.cf.client.commands.Command;
import com.dravivo.cf.client.commands.CreateAppCommand;
import com.dravivo.cf.client.commands.LoginCommand;
import com.dravivo.cf.client.commands.PushCommand;
import com.dravivo.cf.client.util.JsonUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MxCfClient {

	private static final Logger	logger	= LogManager.getLogger(MxCfClient.class);

	public static void main(String[] arguments) {
		MxCfClientResult result = new MxCfClientResult();
		try {
			doProcess(arguments, result);
		}
		catch (Throwable thrown) {
			logger.info("MxCfClient failed with unexpected exception: " + thrown.getClass().getName() + ": "
					+ thrown.getMessage());
			result.addExceptionError(thrown);
		}

		result.print();
	}

	static void doProcess(String[] arguments, MxCfClientResult result) {

		OptionHandler optionHandler = new OptionHandler();

		CredentialsParser credentialsParser = new CredentialsParser();

		// Each command is keyed by its getName value, so the command argument must match login,
		// push or createApp exactly.
		List<Command> commands = Arrays.asList(new LoginCommand(), new PushCommand(), new CreateAppCommand());
		RequestHandler requestHandler = new RequestHandler(credentialsParser, commands);

		MxCfClientOptions options;
		try {
			options = optionHandler.handleOptions(arguments);
		}
		catch (IllegalArgumentException exception) {
			logger.info("Illegal argument: " + exception.getMessage());
			result.addError(exception.getMessage());
			return;
		}

		if (options.getInputFile() != null) {
			try {
				// This must happen before parseJson below, which always reads System.in; without
				// -input the request is read from the real standard input.
				System.setIn(new FileInputStream(options.getInputFile()));
			}
			catch (FileNotFoundException exception) {
				String errorMessage = "Input file [" + options.getInputFile() + "] not found";
				logger.info(errorMessage);
				result.addError(errorMessage);
				return;
			}
		}

		JsonNode jsonNode;
		try {
			jsonNode = JsonUtil.parseJson(System.in);
		}
		catch (IllegalArgumentException exception) {
			logger.info("Illegal argument: " + exception.getMessage());
			result.addError(exception.getMessage());
			return;
		}

		String commandName = options.getCommandName();

		requestHandler.performCommand(commandName, jsonNode, result);

	}

}
