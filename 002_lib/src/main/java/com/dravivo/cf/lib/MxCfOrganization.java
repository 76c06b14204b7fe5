/*
 * An organization name with its spaces. getSpaces hands back the list itself, so MxCfLogin adds
 * spaces to it directly.
 */
package com.dravivo.cf.lib;

import java.util.ArrayList;
import java.util.List;

public class MxCfOrganization {

    private String name;
    private List<MxCfSpace> spaces;

    public String getName() {
        return name;
    }

    public List<MxCfSpace> getSpaces() {
        return spaces;
    }

    public MxCfOrganization(String name) {
        this.name = name;
        this.spaces = new ArrayList<MxCfSpace>();
    }

}
