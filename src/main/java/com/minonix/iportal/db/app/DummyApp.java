package com.minonix.iportal.db.app;

/**
 * A placeholder tile of the home page's app grid. Callers only hold lists of it.
 */
public class DummyApp {
}
