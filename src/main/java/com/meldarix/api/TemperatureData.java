package com.meldarix.api;

/**
 * A thermometer reading. No profile of this library measures one; the type stands in the manager callback.
 */
public class TemperatureData {
}
