/*
 * Serializable concurrent map from string keys to NotificationHolder values.
 */
package com.ralbebex.ble;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class parcelableNotifications extends ConcurrentHashMap<String, NotificationListener.NotificationHolder> implements Serializable {
}
