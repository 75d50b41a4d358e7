package com.minonix.iportal;

/**
 * Login chosen when the site's login type is "WebView"; same logic as LoginActivity.
 */
public class OauthLoginActivity extends LoginActivity {
}
