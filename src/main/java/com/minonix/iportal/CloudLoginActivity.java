package com.minonix.iportal;

/**
 * Login of the cloud site (TargetType 335); same logic as LoginActivity.
 */
public class CloudLoginActivity extends LoginActivity {
}
