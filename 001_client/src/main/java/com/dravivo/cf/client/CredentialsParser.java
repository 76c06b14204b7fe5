/*
 * Builds login credentials from the top-level username, password and cf_url fields of the request
 * JSON. If the credentials report any errors, it copies every message into the shared result and
 * returns null.
 */
package com.dravivo.cf.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.dravivo.cf.client.util.JsonUtil;
import com.dravivo.cf.lib.MxCfCredentials;

import java.util.List;

public class CredentialsParser {

	public static final String	USERNAME	= "username";
	public static final String	PASSWORD	= "password";
	public static final String	CF_URL		= "cf_url";

	public MxCfCredentials parseCredentials(JsonNode jsonNode, MxCfClientResult mxCfClientResult) {
		MxCfCredentials credentials = new MxCfCredentials();

		credentials.setUsername(JsonUtil.getPropertyValue(jsonNode, USERNAME));
		credentials.setPassword(JsonUtil.getPropertyValue(jsonNode, PASSWORD));
		credentials.setURL(JsonUtil.getPropertyValue(jsonNode, CF_URL));

		List<String> errors = credentials.errors();

		// Callers treat null as the signal to stop, because the reasons are already in the result.
		if (!errors.isEmpty()) {
			errors.forEach(mxCfClientResult::addError);
			return null;
		}

		return credentials;
	}

}
