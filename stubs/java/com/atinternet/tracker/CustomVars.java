/*
 * Stand-in for the ATInternet tracker SDK's CustomVars: numbered custom variables of a screen.
 */
package com.atinternet.tracker;

import java.util.TreeMap;

public class CustomVars {

    private final TreeMap<Integer, String> vars = new TreeMap<>();

    public CustomVar add(int varId, String value, CustomVar.CustomVarType type) {
        vars.put(varId, value);
        return new CustomVar(varId, value, type);
    }

    @Override
    public String toString() {
        return vars.toString();
    }
}
