/*
 * Creates a Cloud Foundry application from a file path without starting it. executeCommand logs in
 * through MxCfLogin, builds operations scoped to the given organization and space, and pushes the
 * app with the given name as host, plus the given domain and buildpack. A push failure goes
 * through onCreateAppError, which deletes the app when the host is already taken and records the
 * failure message in the error field.
 */
package com.dravivo.cf.lib.commands;

import com.dravivo.cf.lib.MxCfCredentials;
import com.dravivo.cf.lib.MxCfException;

import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cloudfoundry.operations.DefaultCloudFoundryOperations;
import org.cloudfoundry.operations.applications.DeleteApplicationRequest;
import org.cloudfoundry.operations.applications.PushApplicationRequest;

import reactor.core.scheduler.Schedulers;

public class MxCfCreateApp {

    private static final Logger logger = LogManager.getLogger(MxCfCreateApp.class);

    private String appName;
    private MxCfCredentials endpoint;
    private String organization;
    private String space;
    private String domain;
    private String buildpack;
    /**
     * Message of the last push failure; executeCommand resets it to the empty string before each
     * push.
     */
    private String error;
    private Path mdaFilePath;
    
    
    public MxCfCreateApp(
        String appName, 
        MxCfCredentials endpoint, 
        String org, 
        String space, 
        String domain, 
        String buildpack, 
        Path mdaFilePath) {

        this.appName = appName;
        this.endpoint = endpoint;
        this.organization = org;
        this.space = space;
        this.domain = domain;
        this.buildpack = buildpack;
        this.mdaFilePath = mdaFilePath;

    }
    
    public void executeCommand() throws MxCfException {
        logger.info("Executing createApp: " + this.endpoint.toString() + " app: " + this.appName);
        
        // A fresh login per call, so each command builds its own client from the endpoint
        // credentials.
        MxCfLogin login = new MxCfLogin();
        login.loginToCloudFoundry(this.endpoint);

        // Create Cloud Foundry Operations Client
        final DefaultCloudFoundryOperations operations = DefaultCloudFoundryOperations.builder()
            .cloudFoundryClient(login.getClient())
            .organization(this.organization)
            .space(this.space)
            .build();

        // push an app, but don't start it (yet)
        PushApplicationRequest pushRequest = PushApplicationRequest.builder()
            .name(appName)
            .host(appName)
            .domain(domain)
            .noStart(true)
            .buildpack(buildpack)
            .path(mdaFilePath)
            .memory(512)
            .build();

        this.error = "";

        // onCreateAppError runs as the failure passes through, before block() hands it on to the
        // caller. It runs on a bounded elastic thread, where its own block() is allowed.
        operations.applications().push(pushRequest)
            .publishOn(Schedulers.boundedElastic())
            .doOnError(t -> onCreateAppError(operations, t))
            .block();

        if (this.error != "")
        {
            throw new MxCfException(this.error);    
        }
    }

    private void onCreateAppError(DefaultCloudFoundryOperations operations, Throwable t)
    {
        // A null message skips the delete but still stores null in error. A taken host removes the
        // app named appName and blocks until the delete finishes, before the message is stored.
        if (t.getMessage() != null && t.getMessage().startsWith("The host is taken"))
        {
            DeleteApplicationRequest deleteRequest = 
                DeleteApplicationRequest.builder()
                    .name(appName)
                    .build();

            operations.applications()
                .delete(deleteRequest)
                .block();
        }
        this.error = t.getMessage();
    }
}
