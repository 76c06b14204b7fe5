/*
 * Holds the Cloud Foundry endpoint URL, user name and password that MxCfLogin reads to build its
 * client. It also checks for unset fields and gives a string form that is fit for logs.
 */
package com.dravivo.cf.lib;

import java.util.ArrayList;
import java.util.List;

public class MxCfCredentials {

    protected String cf_url;
    protected String username;
    protected String password;

    /**
     * Returns one message per null field, in the order username, password, URL. An empty list
     * means all three are set, and empty strings still pass.
     */
    public List<String> errors() {
        List<String> result = new ArrayList<String>();

        if (this.username == null) {
            result.add("no username found");
        }
        if (this.password == null) {
            result.add("no password found");
        }
        if (this.cf_url == null) {
            result.add("no cf_url found");
        }

        return result;
    }

    public final String getURL() {

        return cf_url;
    }

    public final void setURL(String url) {
        this.cf_url = url;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public static String getType() {
        return "Main.Endpoint";
    }

    @Override
    public String toString() {
        // The password is always written as six asterisks, so the command classes' log lines show
        // the URL and user but not the password.
        StringBuffer result = new StringBuffer();

        result.append("url [");
        result.append(this.cf_url);
        result.append("] username [");
        result.append(this.username);
        result.append("] password [");
        result.append("******");
        result.append("]");

        return result.toString();
    }

}
