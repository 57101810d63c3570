/*
 * Holds the starting values for how a new message is shown: the popup is on only before Lollipop,
 * and heads-up notifications are on only from Lollipop.
 */
package com.valnelin.sms.fonts;

import com.valnelin.utils.PlatformCompat;

/**
 * Defaults for showing new messages. From Lollipop on, a heads-up notification takes the place of
 * the popup.
 */
public interface NotificationDefaults {

    boolean defaultPopupEnabled = !PlatformCompat.atLeastLollipop;

    boolean defaultHeadsUpNotification = PlatformCompat.atLeastLollipop;
}
