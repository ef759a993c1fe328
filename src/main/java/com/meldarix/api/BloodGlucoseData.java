package com.meldarix.api;

/**
 * A blood glucose meter reading. No profile of this library measures one; the type stands in the manager callback.
 */
public class BloodGlucoseData {
}
