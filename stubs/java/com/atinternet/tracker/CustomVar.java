/*
 * Stand-in for the ATInternet tracker SDK's CustomVar: one numbered custom variable and its scope.
 */
package com.atinternet.tracker;

public class CustomVar {

    public enum CustomVarType {
        Screen
    }

    final int varId;
    final String value;
    final CustomVarType type;

    CustomVar(int varId, String value, CustomVarType type) {
        this.varId = varId;
        this.value = value;
        this.type = type;
    }
}
