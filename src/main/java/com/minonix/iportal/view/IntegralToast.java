/*
 * Shows a centred short toast built from a custom layout, with the amount and message filled into
 * its two text fields.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.R;

/**
 * A toast of the points centre: the points won or spent ("-20") over the portal's message.
 */
public class IntegralToast {

    public static void showToast(Context context, String amount, String message) {
        // Inflated with no parent, the layout's root gets no layout params from one; the toast's
        // window sizes it.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_integral, null);
        ((TextView) view.findViewById(R.id.toast_integral_amount)).setText(amount);
        ((TextView) view.findViewById(R.id.toast_integral_msg)).setText(message);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
