/*
 * Checked exception with only a message, declared by the commands' executeCommand methods.
 */
package com.dravivo.cf.lib;

public class MxCfException extends Exception {

    private static final long serialVersionUID = 0L;

    public MxCfException(String message) {
        super(message);
    }

}
