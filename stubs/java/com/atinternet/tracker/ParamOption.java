/*
 * Stand-in for the ATInternet tracker SDK's ParamOption: options of a tracker parameter.
 */
package com.atinternet.tracker;

public class ParamOption {

    private boolean persistent;

    public ParamOption setPersistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    boolean isPersistent() {
        return persistent;
    }
}
