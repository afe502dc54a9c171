/*
 * Stand-in for the ad SDK's LocationMonitor: the device location an ad request may carry; none is tracked here.
 */
package com.garvevo.mobilesdk.publisher.monitors;

public class LocationMonitor {
}
