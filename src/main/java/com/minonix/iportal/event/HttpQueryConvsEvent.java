package com.minonix.iportal.event;

/**
 * The conversation list was fetched from the server into the database.
 */
public class HttpQueryConvsEvent {
}
