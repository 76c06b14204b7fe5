/*
 * Reads a JSON input stream into a Jackson tree and turns checked parse or read failures into
 * IllegalArgumentException, logging each at info level first. parseJson wraps readJson, which uses
 * a fresh ObjectMapper on every call.
 */
package com.dravivo.cf.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonParser {

  private static final Logger logger = LogManager.getLogger( JsonParser.class );

  
  public JsonNode parseJson( InputStream inputStream ) {
    try {
      return readJson( inputStream );
    } catch( JsonProcessingException exception ) {
      logger.info( "JsonProcessingException : " + exception.getMessage() );
      throw new IllegalArgumentException( "Unable to process JSON.", exception );
    } catch( IOException e ) {
      logger.info( "IOException: " + e.getMessage() );
      throw new IllegalArgumentException( "IOException while reading JSON from input stream.", e );
    }
  }

  static JsonNode readJson( InputStream in ) throws JsonProcessingException, IOException {
    // No mapper state is shared between calls.
    ObjectMapper mapper = new ObjectMapper();

    return mapper.readTree(in);
  }
}
