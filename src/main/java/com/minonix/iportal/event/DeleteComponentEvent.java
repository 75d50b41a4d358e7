package com.minonix.iportal.event;

/**
 * An app was deleted, so its home-page cards go.
 */
public class DeleteComponentEvent {
}
