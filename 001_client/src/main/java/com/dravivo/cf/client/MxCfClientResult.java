/*
 * Collects the outcome of one run and writes it to standard output as a single JSON object. Errors
 * go into the errors array set up in the constructor, login results are added as organizations and
 * domains, and print adds the status last. addExceptionError turns known exception messages into
 * readable errors that only mark the run as failed. Any unrecognised exception also marks the run
 * as an exception.
 */
package com.dravivo.cf.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dravivo.cf.lib.MxCfException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.client.ResourceAccessException;

public class MxCfClientResult {

	private static final String	ERRORS	= "errors";
	private static final Logger	logger	= LogManager.getLogger(MxCfClientResult.class);

	public static final String	ORGANIZATIONS	= "organizations";
	public static final String	DOMAINS			= "domains";
	public static final String	STATUS			= "status";

	protected JsonNodeFactory factory = null;
	protected JsonFactory	jsonFactory	= null;
	protected JsonGenerator	generator	= null;
	protected ObjectMapper	mapper		= null;

	protected ObjectNode	root		= null;
	protected ArrayNode		errors		= null;

	/**
	 * hasErrors alone gives status fail; hasExceptions gives status exception and outranks fail in
	 * print.
	 */
	protected boolean		hasErrors		= false;
	protected boolean		hasExceptions	= false;

	public MxCfClientResult() {
		try {
		factory = new JsonNodeFactory(false);
		jsonFactory = new JsonFactory();
		generator = jsonFactory
				.createGenerator(System.out);
		mapper = new ObjectMapper();
		root = factory.objectNode();
		errors = factory.arrayNode();
		// The errors array is attached here, so it is always present in the output, empty on
		// success, and placed before fields added later.
		root.set(ERRORS, errors);
		}
		catch (Exception e) {
			exitOnExceptionError( e );
		}
	}

	public boolean hasErrors() {
		return hasErrors || hasExceptions;
	}

	public void addError( String error ) {
		hasErrors = true;
		errors.add( error );
	}

	/**
	 * Matched by message prefix. For example, an MxCfException whose message begins with Client
	 * error becomes the Cannot connect message and leaves status at fail, while an unmatched
	 * message adds the class name and message and sets status to exception. InvalidPathException
	 * is an IllegalArgumentException, so it takes that branch.
	 */
	public void addExceptionError( Throwable e ) {
		if (e instanceof MxCfException) {
			if (e.getMessage() != null && e.getMessage().startsWith("Client error")) {
				logger.info("404: " + e.getMessage());
				addError("Cannot connect to the specified API endpoint.");
			} else if (e.getMessage() != null && e.getMessage().startsWith("error=\"access_denied\"")) {
				logger.info("U/P: " + e.getMessage());
				addError("The combination of user name and password is incorrect.");
			} else if (e.getMessage() != null && e.getMessage().startsWith("Application not found")) {
				logger.info("Application does not exist");
				addError("The specified application does not exist.");
			} else if (e.getMessage() != null && e.getMessage().startsWith("The app name is taken")) {
				logger.info(e.getMessage());
				addError(e.getMessage());
			} else if (e.getMessage() != null && e.getMessage().startsWith("The host is taken")) {
				logger.info("The app name is not available");
				addError("The app name is not available");
			} else {
				hasExceptions = true;
				addError( e.getClass().getName() + " : " + e.getMessage() );
			}
		} else if (e instanceof IllegalArgumentException)
			if (e.getMessage() != null && e.getMessage().startsWith("No matching organization and space found")) {
				logger.info("No matching organization and space found");
				addError("The specified combination of organization and space does not exist.");
			} else {
				hasExceptions = true;
				addError( e.getClass().getName() + " : " + e.getMessage() );
			}
		else if (e instanceof ResourceAccessException) {
			if (e.getMessage() != null && e.getMessage().startsWith("I/O error on GET request")) {
				addError("Cannot connect to the specified API endpoint.");
			} else {
				hasExceptions = true;
				addError( e.getClass().getName() + " : " + e.getMessage() );
			}
		} else {
			hasExceptions = true;
			addError( e.getClass().getName() + " : " + e.getMessage() );
		}
	}

	/**
	 * Expects a wrapper object and copies only its organizations child, so the output holds the
	 * array directly rather than a nested object.
	 */
	public void setOrganizationsNode( ObjectNode orgs ) {
		root.set( ORGANIZATIONS, orgs.get(ORGANIZATIONS));
	}

	public void print() {
		// Status is chosen at print time from the flags: exception first, then fail if any error
		// was added, otherwise success.
		if (hasExceptions)
			root.put( STATUS, "exception" );
		else if (hasErrors())
			root.put( STATUS, "fail" );
		else
			root.put( STATUS, "success");

		try {
			mapper.writeTree( generator, root );
		}
		catch (Exception e) {
			exitOnExceptionError( e );
		}
	}

	/**
	 * Logs the failure, prints the stack trace and writes a fixed fallback JSON with status
	 * exception straight to standard output; it does not stop the program.
	 */
	private void exitOnExceptionError(Exception e) {
		logger.error("Caught " + e.getClass().getName() + ": " + e.getMessage() + " while generating JSON:");
		e.printStackTrace();
		System.out.println( "{ \"status\" : \"exception\", \"errors\" : [\"An exception of type " + e.getClass().getName() + " occurred while generating JSON.\"] }");
	}

	public void setDomains(ObjectNode domains) {
		root.set( DOMAINS, domains.get(DOMAINS));
	}
}
