package com.ralbebex.ble;

/**
 * Marker interface that ViewUtils implements.
 */
public interface ContextConstatns {
}
