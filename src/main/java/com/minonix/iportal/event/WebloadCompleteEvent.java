package com.minonix.iportal.event;

/**
 * The web page finished loading.
 */
public class WebloadCompleteEvent {
}
