/*
 * Reads a mandatory string property; if it is absent or not a JSON string, it adds an error to the
 * result and returns null.
 */
package com.dravivo.cf.client.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.dravivo.cf.client.MxCfClientResult;

public class MxCfClientUtil {
	
	public static String getAndValidate(JsonNode node, String propertyName, MxCfClientResult result) {
		String propertyValue = JsonUtil.getPropertyValue(node,propertyName);
		if (propertyValue == null) {
			result.addError("Mandatory property [" + propertyName + "] not specified");
		}
		return propertyValue;
	}
}
