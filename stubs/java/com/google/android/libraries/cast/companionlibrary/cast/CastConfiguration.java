/*
 * Stand-in for the Cast companion library's CastConfiguration: the receiver application and the
 * options a cast manager is set up with.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.List;

public class CastConfiguration {

    private final String applicationId;
    private final List<String> namespaces;
    /**
     * Only the application id can be read back; namespaces, debug and notification settings are
     * stored with no getter, so enabling them changes nothing here, unlike the library.
     */
    private final boolean debugEnabled;
    private final boolean notificationEnabled;

    private CastConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        namespaces = builder.namespaces;
        debugEnabled = builder.debugEnabled;
        notificationEnabled = builder.notificationEnabled;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static class Builder {

        private final String applicationId;
        private final List<String> namespaces = new ArrayList<>();
        private boolean debugEnabled;
        private boolean notificationEnabled;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder enableDebug() {
            debugEnabled = true;
            return this;
        }

        public Builder enableNotification() {
            notificationEnabled = true;
            return this;
        }

        public Builder addNamespace(String namespace) {
            namespaces.add(namespace);
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }
    }
}
