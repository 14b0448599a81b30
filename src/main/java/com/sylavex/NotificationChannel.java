package com.sylavex;

/**
 * Manage channel of notification: SMS or EMAIL
 */
public enum NotificationChannel {
	SMS, EMAIL
}
