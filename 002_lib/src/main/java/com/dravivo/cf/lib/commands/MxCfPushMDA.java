/*
 * Uploads a file to an application that must already exist in the given organization and space.
 * executeCommand logs in through MxCfLogin and looks the app up by name. pushMda then sets
 * ADMIN_PASSWORD to the given admin password and DEVELOPMENT_MODE to true, and after that pushes
 * the file with the given buildpack.
 */
package com.dravivo.cf.lib.commands;

import com.dravivo.cf.lib.MxCfCredentials;
import com.dravivo.cf.lib.MxCfException;

import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cloudfoundry.operations.DefaultCloudFoundryOperations;
import org.cloudfoundry.operations.applications.GetApplicationRequest;
import org.cloudfoundry.operations.applications.PushApplicationRequest;
import org.cloudfoundry.operations.applications.SetEnvironmentVariableApplicationRequest;

public class MxCfPushMDA {

    private static final String DEVELOPMENT_MODE = "DEVELOPMENT_MODE";

    private static final String ADMIN_PASSWORD = "ADMIN_PASSWORD";

    private static final Logger logger = LogManager.getLogger(MxCfPushMDA.class);

    private String appName;
    private MxCfCredentials endpoint;
    private Path mdaFilePath;
    private String organization;
    private String space;
    /**
     * Value written into the app's ADMIN_PASSWORD variable.
     */
    private String dravivoAdminPassword;
    private String buildpack;

    public MxCfPushMDA(String appName, String dravivoAdminPassword, MxCfCredentials endpoint, String org, String space, String buildpack, Path mdaFilePath) {
        this.appName = appName;
        this.endpoint = endpoint;
        this.mdaFilePath = mdaFilePath;
        this.organization = org;
        this.space = space;
        this.dravivoAdminPassword = dravivoAdminPassword;
        this.buildpack = buildpack;
    }

    public void executeCommand() throws MxCfException {
        logger.info("Executing push: " + this.endpoint.toString());

        MxCfLogin login = new MxCfLogin();
        login.loginToCloudFoundry(this.endpoint);

        // Create Cloud Foundry Operations Client
        final DefaultCloudFoundryOperations operations = DefaultCloudFoundryOperations.builder()
            .cloudFoundryClient(login.getClient())
            .organization(this.organization)
            .space(this.space)
            .build();

        GetApplicationRequest request = GetApplicationRequest.builder()
            .name(appName)
            .build();

        // This only checks that the app exists, and the result is discarded. block() rethrows a
        // failed lookup, so pushMda never runs for a missing app.
        operations.applications()
            .get(request)
            .block();
 
        pushMda(operations);
    }

    private void pushMda(DefaultCloudFoundryOperations operations) {

        SetEnvironmentVariableApplicationRequest setPasswdEnvRequest = SetEnvironmentVariableApplicationRequest.builder()
            .name(appName)
            .variableName(ADMIN_PASSWORD)
            .variableValue(dravivoAdminPassword)
            .build();

        SetEnvironmentVariableApplicationRequest setModeEnvRequest = SetEnvironmentVariableApplicationRequest.builder()
            .name(appName)
            .variableName(DEVELOPMENT_MODE)
            .variableValue("true")
            .build();

        // then subscribes to the second update only after the first completes. The variables are
        // therefore set one after another, and both are in place before the push below starts.
        operations.applications()
            .setEnvironmentVariable(setPasswdEnvRequest)
            .then(operations.applications().setEnvironmentVariable(setModeEnvRequest))
            .block();

        // Only name, buildpack and path are given here, unlike the push in MxCfCreateApp, which
        // also sets host, domain, memory and noStart.
        PushApplicationRequest pushRequest = PushApplicationRequest.builder()
            .name(appName)
            .buildpack(buildpack)
            .path(mdaFilePath)
            .build();

        operations.applications()
            .push(pushRequest)
            .block();
    }
}
