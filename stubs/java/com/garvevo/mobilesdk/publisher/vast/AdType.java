/*
 * Stand-in for the ad SDK's vast.AdType: the linear video ad positions.
 */
package com.garvevo.mobilesdk.publisher.vast;

public enum AdType {
    PRE_ROLL, MID_ROLL, POST_ROLL
}
