/*
 * Stand-in for the ad SDK's DAOException: a failed read or write of the SDK's stores.
 */
package com.garvevo.mobilesdk.publisher.persistence;

public class DAOException extends Exception {

    public DAOException(String message) {
        super(message);
    }
}
