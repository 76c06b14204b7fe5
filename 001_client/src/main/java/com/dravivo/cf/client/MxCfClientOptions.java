/*
 * Holds the two parsed command-line values; inputFile stays null when no -input option was given.
 */
package com.dravivo.cf.client;

public class MxCfClientOptions {
	String inputFile;
	String commandName;

	public String getInputFile() {
		return inputFile;
	}

	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

}
