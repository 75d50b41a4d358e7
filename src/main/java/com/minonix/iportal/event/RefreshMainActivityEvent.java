package com.minonix.iportal.event;

/**
 * Unread counts changed; the main screen redraws its badges.
 */
public class RefreshMainActivityEvent {
}
