/*
 * Parses JSON text or streams into Jackson trees and reads string or array properties from them.
 * When a property is missing or has the wrong type, the readers return null or an empty list
 * instead of failing. Each parse builds a new ObjectMapper, so no mapper is shared between calls.
 */
package com.dravivo.cf.client.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonUtil {
	
	private final static Logger logger = LogManager.getLogger(JsonUtil.class);
	
	public static JsonNode readJsonFromString(String in) throws JsonProcessingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readTree(in);
	}
	
	public static String getPropertyValue(JsonNode node, String propertyName) {
		JsonNode value = node.get(propertyName);
		// A number such as 5, a boolean or a nested object also gives null, not its text.
		if (value == null || value.getNodeType() != JsonNodeType.STRING) {
			return null;
		} else {
			return value.asText();
		}
	}
	
	public static List<String> getPropertyValueAsArray(JsonNode node, String propertyName) {
		List<String> result = new ArrayList<String>();
		JsonNode value = node.get(propertyName);
		if (value == null || value.getNodeType() != JsonNodeType.ARRAY) {
			return result;
		} else {
			for (JsonNode jsonNode : value) {
				// For each element, strings give their text and numbers their digits; nested
				// objects and arrays give an empty string.
				result.add(jsonNode.asText());
			}
			return result;
		}
	}
	
	public static JsonNode parseJson(InputStream inputStream) {
		try {
			return JsonUtil.readJson(inputStream);
		} catch (JsonProcessingException e) {
			logger.info("JsonProcessingException : " + e.getMessage());
			// Both failures become an unchecked IllegalArgumentException that keeps the cause, so
			// callers need no checked handling.
			throw new IllegalArgumentException("Unable to process JSON.", e);
		} catch (IOException e) {
			logger.info("IOException: " + e.getMessage());
			throw new IllegalArgumentException("IOException while reading JSON from input stream.", e);
		}
	}
	
	static JsonNode readJson(InputStream in) throws JsonProcessingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readTree(in);
	}
}
