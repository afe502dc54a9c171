/*
 * Stand-in for the Webtrends mobile SDK's exception for an invalid event parameter.
 */
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {

    public IllegalWebtrendsParameterValueException(String message) {
        super(message);
    }
}
