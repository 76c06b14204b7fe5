/*
 * Logs in with the parsed credentials and copies what the login returns into the result: a tree of
 * organizations, their spaces and each space's applications, plus a list of domains. Each list is
 * wrapped in its own object under the key the result expects, and the result's setters unwrap it
 * again. Exceptions are not caught here, so a failing login reaches main, which records it through
 * addExceptionError.
 */
package com.dravivo.cf.client.commands;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dravivo.cf.client.MxCfClientResult;
import com.dravivo.cf.lib.MxCfCredentials;
import com.dravivo.cf.lib.MxCfOrganization;
import com.dravivo.cf.lib.MxCfSpace;
import com.dravivo.cf.lib.commands.MxCfLogin;

import java.util.List;

public class LoginCommand extends Command {

	private static final String	SPACES	= "spaces";
	private static final String	APPS	= "apps";
	private static final String	NAME	= "name";

	protected JsonNodeFactory	factory					= null;
	protected JsonFactory		jsonFactory				= null;
	protected ObjectMapper		mapper					= null;
	protected boolean			hasErrors				= false;


	public LoginCommand() {
		factory = new JsonNodeFactory(false);
		jsonFactory = new JsonFactory();
	}

	@Override public String getName() {
		return "login";
	}

	@Override
	public void execute(JsonNode jsonNode, MxCfCredentials mxCfCredentials, MxCfClientResult mxCfClientResult) {
		login(jsonNode,mxCfCredentials, mxCfClientResult);
	}


	private void login(JsonNode node, MxCfCredentials mxCfCredentials, MxCfClientResult mxCfClientResult) {

		MxCfLogin login = new MxCfLogin();

		// Organizations and domains are read only after this call returns; if it throws, neither
		// is set in the result.
		login.loginToCloudFoundry(mxCfCredentials);

		ObjectNode orgs = createJsonForOrganizations(login);
		mxCfClientResult.setOrganizationsNode(orgs);

		ObjectNode domains = createJsonForDomains( login );
		mxCfClientResult.setDomains(domains);

	}

	private ObjectNode createJsonForOrganizations( MxCfLogin login) {
		// Builds, for example, {organizations:[{name:o1,spaces:[{name:dev,apps:[a1,a2]}]}]}; an
		// organization with no spaces gets an empty spaces array.
		ObjectNode root = factory.objectNode();
		ArrayNode organizationsNode = factory.arrayNode();
		root.set(MxCfClientResult.ORGANIZATIONS, organizationsNode);

		List<MxCfOrganization> organizations = login.getOrganizations();
		for (MxCfOrganization organization : organizations) {
			ObjectNode organizationNode = factory.objectNode();
			organizationNode.put(NAME, organization.getName());
			ArrayNode spacesNode = createJsonForSpaces(organization);
			organizationNode.set(SPACES, spacesNode);
			organizationsNode.add(organizationNode);
		}
		return root;
	}

	private ArrayNode createJsonForSpaces( MxCfOrganization organization ) {
		ArrayNode spacesNode = factory.arrayNode();
		for (MxCfSpace space : organization.getSpaces()) {
			ObjectNode spaceNode = factory.objectNode();
			spaceNode.put(NAME, space.getName());
			ArrayNode appsNode = createJsonForApps(space);
			spaceNode.set(APPS, appsNode);
			spacesNode.add(spaceNode);
		}
		return spacesNode;
	}

	private ArrayNode createJsonForApps(MxCfSpace space) {
		ArrayNode appsNode = factory.arrayNode();
		// Each application value is appended as returned; a space with none yields an empty apps
		// array rather than a missing field.
		space.getApplications().forEach(appsNode::add);
		return appsNode;
	}

	private ObjectNode createJsonForDomains(MxCfLogin login) {
		// Wrapped under DOMAINS because setDomains reads that child back out.
		ObjectNode root = factory.objectNode();
		ArrayNode domainsNode = factory.arrayNode();
		root.set(MxCfClientResult.DOMAINS, domainsNode);

		login.getDomains().forEach(domainsNode::add);
		return root;
	}
}
