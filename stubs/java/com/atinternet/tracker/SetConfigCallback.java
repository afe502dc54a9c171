/*
 * Stand-in for the ATInternet tracker SDK's SetConfigCallback: told when a configuration has been applied.
 */
package com.atinternet.tracker;

public interface SetConfigCallback {

    void setConfigEnd();
}
