package com.minonix.iportal.event;

/**
 * The home-page cards changed.
 */
public class RefreshIndexComponentEvent {
}
