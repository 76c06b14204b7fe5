/*
 * Writes each upload status event from the Cloud Foundry client to the trace log, with matched
 * file names logged one per indented line.
 */
package com.dravivo.cf.lib;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cloudfoundry.client.lib.UploadStatusCallback;

public class MxCfUploadCallback implements UploadStatusCallback {
  private static final Logger logger = LogManager.getLogger(MxCfUploadCallback.class);
  
  @Override
  public void onCheckResources() {
    logger.trace("CheckResources done");
  }

  @Override
  public void onMatchedFileNames(Set<String> matchedFileNames) {
    for (String fileName : matchedFileNames) {
      logger.trace("    " + fileName);
    }
  }

  @Override
  public void onProcessMatchedResources(int length) {
    logger.trace("ProcessMatchedResources length: " + length);
  }

  @Override
  public boolean onProgress(String status) {
    logger.trace("Progress: " + status);
    // The client reads this return value, and false lets the upload continue rather than asking it
    // to stop.
    return false;
  }
}
