package com.dravivo.cf.client.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.dravivo.cf.client.MxCfClientResult;
import com.dravivo.cf.lib.MxCfCredentials;

/**
 * Abstraction of actions that can be performed based on a JsonNode and a credentials object. Implementations of this
 * class will typically cover a call to the lowest layer ('lib') of the command execution stack. Each command has a
 * unique name, so that it can be loaded based on a request.
 *
 * @see com.dravivo.cf.client.CredentialsParser
 * @see com.dravivo.cf.client.RequestHandler
 */
public abstract class Command {

	/**
	 * Key used by RequestHandler to find this command. It must be unique among registered
	 * commands.
	 */
	public abstract String getName();

	/**
	 * Problems go into the result. Anything thrown instead reaches the catch in MxCfClient.main.
	 */
	public abstract void execute(JsonNode jsonNode, MxCfCredentials credentials, MxCfClientResult result);

}
