/*
 * Stand-in for the Cast SDK's ApplicationMetadata: the receiver application a session runs.
 */
package com.google.android.gms.cast;

public class ApplicationMetadata {

    private final String applicationId;

    public ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
