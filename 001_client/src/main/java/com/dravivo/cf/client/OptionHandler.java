/*
 * Parses the command line with Apache Commons CLI. It accepts only an -input option with a value
 * plus exactly one positional command name, and reports any other shape as
 * IllegalArgumentException for the caller to record.
 */
package com.dravivo.cf.client;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OptionHandler {

	private static final String	INPUT	= "input";

	private static final Logger	logger	= LogManager.getLogger(OptionHandler.class);

	public MxCfClientOptions handleOptions(String[] arguments) {

		Options options = new Options();

		Option opt = new Option(INPUT, true, "input file with JSON arguments");
		options.addOption(opt);

		CommandLine cmd = null;

		try {
			CommandLineParser parser = new DefaultParser();
			cmd = parser.parse(options, arguments);
		}
		catch (ParseException exp) {
			logger.info(exp.getMessage());
			// The parser's own message is only logged; the caller sees this fixed text instead.
			throw new IllegalArgumentException("Incorrect options, only -input <INPUTFILE> allowed.");
		}

		// Example: -input req.json push leaves the single positional push as the command name,
		// while no positional or two positionals fail here.
		List<String> list = Arrays.asList(cmd.getArgs());
		if (list.size() != 1) {
			String errorMessage = "Incorrect number of arguments, one expected.";
			logger.info(errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}

		MxCfClientOptions result = new MxCfClientOptions();
		result.setCommandName(list.get(0));
		if (cmd.hasOption(INPUT))
			result.setInputFile(cmd.getOptionValue(INPUT));

		return result;
	}

}
