/*
 * Shows custom-layout toasts over an Activity. Each display method inflates its own layout, builds
 * a new long-duration Toast around that view with its own gravity, and shows it at once, reading
 * the stored Activity for inflation and resources.
 */
package com.norrera.vimebato.ToastCustom;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norrera.vimebato.R;

public class ToastCustom {

    private String message,message1;
    private int textToString,textToString1;
    private Activity context;
    /**
     * Holds the most recently shown toast; each display call replaces it with a new instance.
     */
    private Toast toastCustom;
    public ToastCustom(Activity context,int toString,String title,int toString1, String id) {
        this.context = context;
        this.message = title;
        this.message1 = id;
        this.textToString = toString;
        this.textToString1 = toString1;
    }


    public ToastCustom(Activity context) {
        this.context = context;
    }

    public void displayToastNotify() {
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_custom_notify,
                (ViewGroup) context.findViewById(R.id.toast_layout_root));

        toastCustom = new Toast(context);
        toastCustom.setGravity(Gravity.TOP, 0, 0);
        toastCustom.setDuration(Toast.LENGTH_LONG);
        toastCustom.setView(layout);
        toastCustom.show();
    }

    /**
     * textToString is a string resource id resolved through the activity's resources, and it
     * shadows the field of the same name.
     */
    public void displayToastCenter(int textToString) {
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_custom,
                (ViewGroup) context.findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(context.getResources().getString(textToString));

        toastCustom = new Toast(context);
        // Centered, then pushed 100 pixels down by the y offset.
        toastCustom.setGravity(Gravity.CENTER, 0, 100);
        toastCustom.setDuration(Toast.LENGTH_LONG);
        toastCustom.setView(layout);
        toastCustom.show();
    }
}
