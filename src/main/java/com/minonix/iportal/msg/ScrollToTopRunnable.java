/*
 * Scrolls the contacts fragment's scroll view to the top on the UI thread, and does nothing while
 * that view is not yet created.
 */
package com.minonix.iportal.msg;

class ScrollToTopRunnable implements Runnable {
    final ContactsFragment fragment;

    ScrollToTopRunnable(ContactsFragment contacts) {
        fragment=contacts;
    }

    @Override
    public void run() {

        fragment.mCtx.runOnUiThread(() -> {

            if (fragment.sv != null) {
                fragment.sv.scrollTo(0, 0);
            }
        });

    }
}
