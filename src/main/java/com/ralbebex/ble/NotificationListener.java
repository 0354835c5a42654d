package com.ralbebex.ble;

import java.io.Serializable;

/**
 * Gives parcelableNotifications its value type.
 */
public class NotificationListener {

    public static class NotificationHolder implements Serializable {
    }
}
