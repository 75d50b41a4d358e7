package com.minonix.iportal.event;

/**
 * The client configuration was fetched at start-up.
 */
public class InitClientConfigEvent {
}
