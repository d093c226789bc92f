/*
 * Stand-in for the feedback SDK's notification kinds (com.umeng.fb.NotificationType), written from
 * the app's own calls.
 */
package com.umeng.fb;

public enum NotificationType {
	NotificationBar
}
