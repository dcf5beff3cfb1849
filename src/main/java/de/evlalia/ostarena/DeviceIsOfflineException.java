package de.evlalia.ostarena;

/**
 * Data is needed that is not stored on the device, and the device is offline.
 */
public class DeviceIsOfflineException extends Exception {
}
