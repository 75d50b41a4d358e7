/*
 * Walks the app from its launcher screen for a person watching the console, using one AppHost.
 * Every screen reached is printed, and the privacy and login screens are answered from system
 * properties. The walk ends at the main screen, or when a screen starts nothing within 15 seconds.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app in its host from the launcher screen, consents on the privacy
 * screen, types -Dlogin and -Dpassword into the login screen when given, and prints each screen
 * it reaches. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost host = new AppHost();
        String login = System.getProperty("login");
        // A missing -Dpassword becomes an empty password, while a missing -Dlogin leaves the login
        // screen untouched.
        String password = System.getProperty("password", "");
        System.out.println("portal " + AppHost.server().getBaseUrl() + " chat port " + AppHost.server().getChatPort());
        Activity screen = host.launch(WelcomeActivity.class);
        while (screen != null) {
            System.out.println("SCREEN " + AppHost.describe(screen));
            // Consent is given unless -Dconsent is exactly no.
            if (screen instanceof PrivacyAgreementActivity && !"no".equals(System.getProperty("consent"))) {
                screen.findViewById(R.id.agree_btn).performClick();
            } else if (screen instanceof LoginActivity && login != null) {
                ((EditText) screen.findViewById(R.id.login_name_et)).setText(login);
                ((EditText) screen.findViewById(R.id.password_et)).setText(password);
                screen.findViewById(R.id.login_btn).performClick();
                // Clearing the name makes the login a one-time attempt: if the login screen comes
                // back, nothing more is typed.
                login = null;
            } else if (screen instanceof MainActivity) {
                break;
            }
            // A null result means no screen started in time and ends the loop.
            screen = host.next(screen, 15000);
        }
    }
}
