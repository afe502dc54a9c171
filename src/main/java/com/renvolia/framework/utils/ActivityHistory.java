package com.renvolia.framework.utils;

/**
 * The application's record of visited activities; MainApplication holds one.
 */
public class ActivityHistory {
}
