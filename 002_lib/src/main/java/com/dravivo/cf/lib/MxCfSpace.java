/*
 * A space name with its application names. The list starts empty and getApplications returns it as
 * is, so MxCfLogin fills it in place.
 */
package com.dravivo.cf.lib;

import java.util.ArrayList;
import java.util.List;

public class MxCfSpace {
	
    private String name;
    private List<String> applications;
    
    public String getName() {
    	return name;
    }
    
    public List<String> getApplications() {
    	return applications;
    }
    
    public MxCfSpace(String name) {
        this.name = name;
        this.applications = new ArrayList<String>();
    }

}
