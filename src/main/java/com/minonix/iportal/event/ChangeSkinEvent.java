package com.minonix.iportal.event;

/**
 * The skin colour was changed.
 */
public class ChangeSkinEvent {
}
