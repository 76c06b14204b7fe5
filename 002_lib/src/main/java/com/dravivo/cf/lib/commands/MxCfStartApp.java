/*
 * Starts a named Cloud Foundry application by logging in with the stored credentials and asking
 * the client to start it, reporting failure as text instead of throwing.
 */
package com.dravivo.cf.lib.commands;

import com.dravivo.cf.lib.MxCfCredentials;

import org.cloudfoundry.client.lib.CloudFoundryClient;
import org.cloudfoundry.client.lib.CloudFoundryException;

public class MxCfStartApp {
  private String appName;
  private MxCfCredentials endpoint;
  
  public MxCfStartApp(String appName, MxCfCredentials endpoint) {
    this.appName = appName;
    this.endpoint = endpoint;
  }
  
  /**
   * Returns null on success; only CloudFoundryException becomes a message, so other failures,
   * including login errors not of that type, propagate to the caller.
   */
  public String executeAction() throws Exception {
    try {
      MxCfLogin login = new MxCfLogin();
      CloudFoundryClient cloudFoundryClient = login.loginToCloudFoundry(this.endpoint);
      
      cloudFoundryClient.startApplication(this.appName);
      
      return null;
    } catch (CloudFoundryException e) {
      // The leading empty string forces string concatenation, giving "<code>: <description>".
      return "" + e.getCloudFoundryErrorCode() + ": " + e.getDescription();
    }
  }
}
