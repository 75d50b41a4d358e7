package com.minonix.iportal;

/**
 * Login shown as a dialog over the screen that asked for it; same logic as LoginActivity.
 */
public class RelativelyLoginActivity extends LoginActivity {
}
