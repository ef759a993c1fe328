package com.meldarix.api;

/**
 * A weight scale reading. No profile of this library measures one; the type stands in the manager callback.
 */
public class WeightScaleData {
}
