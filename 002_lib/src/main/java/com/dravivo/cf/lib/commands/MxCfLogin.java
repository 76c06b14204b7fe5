/*
 * Opens a Cloud Foundry client from stored credentials and reads organizations, spaces,
 * applications and domains through it. loginToCloudFoundry must run first, because it fills the
 * client field that getClient, getOrganizations and getDomains use; until then that field is null.
 * getOrganizations walks each organization and fetches its detail. It then fetches the detail of
 * each named space to collect application names, blocking on every request. getDomains lists
 * domain names in one blocking call.
 */
package com.dravivo.cf.lib.commands;

import com.dravivo.cf.lib.MxCfCredentials;
import com.dravivo.cf.lib.MxCfOrganization;
import com.dravivo.cf.lib.MxCfSpace;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cloudfoundry.operations.DefaultCloudFoundryOperations;
import org.cloudfoundry.operations.domains.Domain;
import org.cloudfoundry.operations.organizations.OrganizationDetail;
import org.cloudfoundry.operations.organizations.OrganizationInfoRequest;
import org.cloudfoundry.operations.organizations.OrganizationSummary;
import org.cloudfoundry.operations.organizations.Organizations;
import org.cloudfoundry.operations.spaces.GetSpaceRequest;
import org.cloudfoundry.operations.spaces.SpaceDetail;
import org.cloudfoundry.reactor.DefaultConnectionContext;
import org.cloudfoundry.reactor.client.ReactorCloudFoundryClient;
import org.cloudfoundry.reactor.tokenprovider.PasswordGrantTokenProvider;

import reactor.core.publisher.Flux;

public class MxCfLogin {

    private static final Logger logger = LogManager.getLogger(MxCfLogin.class);

    /**
     * Set only by loginToCloudFoundry; each call replaces it with a new client.
     */
    private ReactorCloudFoundryClient client;
    
    public ReactorCloudFoundryClient getClient() {
    	return client;
    }

    public void loginToCloudFoundry(MxCfCredentials endpoint) {

        logger.entry("loginToCloudFoundry");

        // The endpoint URL is passed as the API host, and the user name and password go to a
        // password-grant token provider.
        final DefaultConnectionContext connectionContext = DefaultConnectionContext.builder()
            .apiHost(endpoint.getURL())
            .build();

        final PasswordGrantTokenProvider tokenProvider = PasswordGrantTokenProvider.builder()
            .password(endpoint.getPassword())
            .username(endpoint.getUsername())
            .build();

        client = ReactorCloudFoundryClient.builder()
            .connectionContext(connectionContext)
            .tokenProvider(tokenProvider)
            .build();
    }
    
    /**
     * Builds an unscoped operations object, because the organization is named per request below.
     * It makes one list request, then one info request per organization and one get per space, so
     * the cost grows with the number of spaces.
     */
    public List<MxCfOrganization> getOrganizations() {
    	final DefaultCloudFoundryOperations operations = DefaultCloudFoundryOperations.builder()
            .cloudFoundryClient(client)
            .build();
    	
    	List<MxCfOrganization> result = new ArrayList<MxCfOrganization>();

        Organizations organizations = operations.organizations();

    	// toIterable blocks while the loop pulls each summary in turn.
    	Iterable<OrganizationSummary> orgSummaries = organizations.list().toIterable();
    	for(OrganizationSummary summary : orgSummaries)
    	{
    		MxCfOrganization mxCfOrganization = new MxCfOrganization(summary.getName());
    		    		    		
            OrganizationDetail detail = getOrganizationDetail(organizations, summary);
            
            for(SpaceDetail space : getSpaces(detail)) {            	
                MxCfSpace mxCfSpace = new MxCfSpace(space.getName());
            	
            	for (String app : getApps(space)) {
            		mxCfSpace.getApplications().add(app);
            	}

            	mxCfOrganization.getSpaces().add(mxCfSpace);
            }	

            result.add(mxCfOrganization);
    	}
    	
    	return result;
    }

	private OrganizationDetail getOrganizationDetail(Organizations organizations, OrganizationSummary organization) {
		OrganizationInfoRequest request = 
			OrganizationInfoRequest.builder()
		    .name(organization.getName())
			.build(); 

        // Blocks for the single detail of the organization with this name. If the request
        // completes empty, next() throws NoSuchElementException.
        return organizations.get(request).flux().toIterable().iterator().next();	
	}

	private List<SpaceDetail> getSpaces(OrganizationDetail organization) {    	
    	// Space lookups need an operations object scoped to the organization, since
    	// GetSpaceRequest carries only the space name.
    	final DefaultCloudFoundryOperations operations = DefaultCloudFoundryOperations.builder()
            .cloudFoundryClient(client)
            .organization(organization.getName())
            .build();        
    	
    	List<SpaceDetail> result = new ArrayList<SpaceDetail>();
		    		
		for(String space : organization.getSpaces())
		{
		  result.add(getSpaceDetail(operations, space));
		}

		return result; 
	}
	
	private SpaceDetail getSpaceDetail(DefaultCloudFoundryOperations operations, String space) {
		GetSpaceRequest request = 
			GetSpaceRequest.builder()
			  .name(space)
			  .build();
		
		// Uses the same blocking first-element pattern as getOrganizationDetail.
		return operations.spaces().get(request).flux().toIterable().iterator().next(); 
	}
	
	private List<String> getApps(SpaceDetail space) {
		return space.getApplications();		
	}

    public List<String> getDomains() {
    	final DefaultCloudFoundryOperations operations = DefaultCloudFoundryOperations.builder()
            .cloudFoundryClient(client)
            .build();

        Flux<Domain> domains = operations.domains()
            .list();

    	// Maps each domain to its name and blocks until the whole list is collected. When there
    	// are no domains, the result is an empty list.
    	return domains
			.map(d -> d.getName())
			.collectList()
			.block();
    }

}
