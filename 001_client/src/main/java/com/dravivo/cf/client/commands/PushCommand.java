/*
 * Pushes an MDA file to an application. It reads six required request fields, including the admin
 * password, stops if any error has been recorded and checks that the file exists. It then runs the
 * library push with the login credentials. execute records any Exception from this path in the
 * result instead of letting it reach the request handler.
 */
package com.dravivo.cf.client.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.dravivo.cf.client.MxCfClientResult;
import com.dravivo.cf.client.util.MxCfClientUtil;
import com.dravivo.cf.lib.MxCfCredentials;
import com.dravivo.cf.lib.MxCfException;
import com.dravivo.cf.lib.commands.MxCfPushMDA;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PushCommand extends Command {

	private static final Logger	logger					= LogManager.getLogger(PushCommand.class);
	public static final String	MDAFILE					= "mdafile";
	public static final String	ORGANIZATION			= "organization";
	public static final String	SPACE					= "space";
	public static final String	APPNAME					= "appname";
	public static final String	DRAVIVO_ADMIN_PASSWORD	= "dravivo_admin_password";
	public static final String	BUILDPACK				= "buildpack";

	@Override
	public String getName() {
		return "push";
	}

	@Override
	public void execute(JsonNode jsonNode, MxCfCredentials mxCfCredentials, MxCfClientResult mxCfClientResult) {
		try {
			push(jsonNode, mxCfCredentials, mxCfClientResult);
		} catch (MxCfException e) {
			logger.info("CloudFoundryException: " + e.getMessage());
			// Known MxCfException prefixes, such as Application not found, become plain errors
			// with status fail; other messages set status exception.
			mxCfClientResult.addExceptionError(e);
		} catch (InvalidPathException e) {
			logger.info("InvalidPathException: " + e.getMessage());
			mxCfClientResult.addExceptionError(e);
			return;
		} catch (Exception e) {
			logger.info("Exception " + e.getClass().getName() + ": " + e.getMessage());
			mxCfClientResult.addExceptionError(e);
		}
	}

	private static void push(JsonNode jsonNode, MxCfCredentials mxCfCredentials, MxCfClientResult mxCfClientResult)
			throws MxCfException, InvalidPathException {
		String mdaFile = MxCfClientUtil.getAndValidate(jsonNode, MDAFILE, mxCfClientResult);
		String appName = MxCfClientUtil.getAndValidate(jsonNode, APPNAME, mxCfClientResult);
		String adminPassword = MxCfClientUtil.getAndValidate(jsonNode, DRAVIVO_ADMIN_PASSWORD, mxCfClientResult);
		String organization = MxCfClientUtil.getAndValidate(jsonNode, ORGANIZATION, mxCfClientResult);
		String space = MxCfClientUtil.getAndValidate(jsonNode, SPACE, mxCfClientResult);
		String buildpack = MxCfClientUtil.getAndValidate(jsonNode, BUILDPACK, mxCfClientResult);

		// Checked only after all six reads, so anything those reads recorded, or any earlier error
		// in the result, stops the push before the file is checked.
		if (mxCfClientResult.hasErrors()) {
			return;
		}

		String errorMessage = "The MDA file '" + mdaFile + "' cannot be found.";
		// A malformed path throws InvalidPathException here; execute catches it and reports it
		// through the IllegalArgumentException branch of addExceptionError.
		Path mdaFilePath = Paths.get(mdaFile);
		// Example: a missing mdafile app.mda gives The MDA file 'app.mda' cannot be found. with
		// status fail.
		if (Files.notExists(mdaFilePath)) {
			logger.info(errorMessage);
			mxCfClientResult.addError(errorMessage);
			return;
		}

		MxCfPushMDA push = new MxCfPushMDA(appName, adminPassword, mxCfCredentials, organization, space, buildpack,
				mdaFilePath);

		push.executeCommand();
	}

}
