/*
 * Builds themed AlertDialog popups from inflated layouts, and keeps one shared progress dialog in
 * a static field. showProgress and dismissProgress work on that shared dialog without an instance,
 * so any caller can hide a progress dialog that another caller showed. Each instance method
 * inflates a layout, fills in a title and message, shows the dialog, and wires its OK and cancel
 * views to private handlers. Those handlers first dismiss the dialog and then report to the
 * PopupCallback given to setCallback. Every show method catches and prints its exceptions instead
 * of throwing them.
 */
package com.qualaro.widget.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qualaro.carplus.R;
import com.qualaro.utils.AppUtils;

public class PopupHelper {

    /**
     * The one callback for every popup this helper shows. It may be null for all of them except
     * showPopup, whose handlers call it directly.
     */
    private PopupCallback callback;
    private PopupListener listener;
    /**
     * Static, so dismissProgress reaches the progress dialog that showProgress last built, bound
     * to the Context passed to that call.
     */
    private static AlertDialog progressDialog;

    /**
     * Dismisses the shared dialog only while it is showing. If showProgress has never built one,
     * the exception from the null field is caught and printed.
     */
    public static void dismissProgress() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the shared progress dialog and builds it with the given context unless it is already
     * showing. It is not cancelable, so only dismissProgress removes it.
     */
    public static void showProgress(Context context) {

        try {
            // A dialog that is not showing is rebuilt, so it never outlives the screen it was built for
            if (progressDialog == null || !progressDialog.isShowing()) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the root's own layout params are not applied and the
                // dialog decides the size.
                View layout = inflater.inflate(R.layout.template_progress_popup, null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                builder.setView(layout);
                builder.setCancelable(false);
                progressDialog = builder.create();
            }
            // Runs even when the dialog is already showing, and showing a shown dialog keeps it on
            // screen without adding a second one.
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a popup with OK and cancel views. setCancelable is not called, so the builder's
     * default lets back or an outside touch close it, and that kind of close calls neither onOk
     * nor onCancel.
     */
    public void showPopup(Activity activity, String title, String message) {

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.template_popup, null, false);
            FontTextView titleText = layout.findViewById(R.id.popup_title);
            FontTextView messageText = layout.findViewById(R.id.popup_message);
            FrameLayout okButton = layout.findViewById(R.id.ok_button_layout);
            FrameLayout cancelButton = layout.findViewById(R.id.cancel_button_layout);

            titleText.setText(title);
            messageText.setText(message);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
            builder.setView(layout);

            // Final so the click lambdas below can capture it and dismiss this exact dialog.
            final AlertDialog dialog = builder.create();

            // The height wraps the content. The width is set to 320dp in pixels
            // only after show(), and the height is kept from lp.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);

            dialog.show();
            dialog.getWindow().setLayout(AppUtils.dpToPx(320.0),
                    lp.height);

            cancelButton.setOnClickListener(v -> onCancelClicked(dialog, v));
            okButton.setOnClickListener(v -> onOkClicked(dialog, v));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses before it reports, so the callback runs after the popup has started to close and
     * can safely open another popup.
     */
    private void onCancelClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        callback.onCancel();
    }

    private void onOkClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        callback.onOk();
    }

    /**
     * Shows a popup that only its OK view can close. When shouldFinish is true, that tap also
     * finishes the given activity.
     */
    public void showBasicPopup(final Activity activity, String title, String message, boolean shouldFinish) {

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.template_basic_popup, null, false);
            FontTextView titleText = layout.findViewById(R.id.popup_title);
            FontTextView messageText = layout.findViewById(R.id.popup_message);
            LinearLayout okButton = layout.findViewById(R.id.ok_button);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
            builder.setView(layout);
            builder.setCancelable(false);
            final Dialog dialog = builder.create();

            dialog.show();

            // The texts are set after show(), but the views are already inside the dialog, so they
            // update where they are.
            titleText.setText(title);
            messageText.setText(message);

            okButton.setOnClickListener(v -> onBasicOkClicked(dialog, shouldFinish, activity, v));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onBasicOkClicked(Dialog dialog, boolean shouldFinish, Activity activity, View v) {
        dialog.dismiss();
        // finish() runs before onOk, so isFinishing() is already true for the activity when the
        // callback runs.
        if (shouldFinish) {
            activity.finish();
        }

        if (callback != null)
            callback.onOk();
    }

    /**
     * Uses the same one-button layout as showBasicPopup, but never finishes the activity, and
     * hides the title view when the title is empty.
     */
    public void showOptionalTitlePopup(Activity activity, String title, String message) {

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.template_basic_popup, null, false);
            FontTextView titleText = layout.findViewById(R.id.popup_title);
            FontTextView messageText = layout.findViewById(R.id.popup_message);
            LinearLayout okButton = layout.findViewById(R.id.ok_button);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
            builder.setView(layout);
            builder.setCancelable(false);
            final Dialog dialog = builder.create();

            dialog.show();

            // title must not be null, because length() is called on it after the dialog is already
            // showing.
            if (title.length() == 0) {
                titleText.setVisibility(View.GONE);
            }

            titleText.setText(title);
            messageText.setText(message);

            okButton.setOnClickListener(v -> onOptionalTitleOk(dialog, v));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onOptionalTitleOk(Dialog dialog, View v) {
        dialog.dismiss();
        if (callback != null)
            callback.onOk();
    }

    /**
     * Uses the same layout as showPopup, but this popup is not cancelable, keeps its default
     * width, and both handlers skip a null callback.
     */
    public void showTwoButtonPopup(final Activity activity, String title, String message) {

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.template_popup, null, false);
            FontTextView titleText = layout.findViewById(R.id.popup_title);
            FontTextView messageText = layout.findViewById(R.id.popup_message);
            FrameLayout okButton = layout.findViewById(R.id.ok_button_layout);
            FrameLayout cancelButton = layout.findViewById(R.id.cancel_button_layout);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
            builder.setView(layout);
            builder.setCancelable(false);
            final Dialog dialog = builder.create();
            dialog.show();

            titleText.setText(title);
            messageText.setText(message);

            okButton.setOnClickListener(v -> onTwoButtonOk(dialog, v));
            cancelButton.setOnClickListener(v -> onTwoButtonCancel(dialog, v));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onTwoButtonOk(Dialog dialog, View v) {
        dialog.dismiss();
        if (callback != null)
            callback.onOk();
    }

    private void onTwoButtonCancel(Dialog dialog, View v) {
        dialog.dismiss();
        if (callback != null)
            callback.onCancel();
    }


    /**
     * The handlers read this field when a button is tapped, so a new callback also reaches popups
     * that are already on screen.
     */
    public void setCallback(PopupCallback callback) {
        this.callback = callback;
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    /**
     * Only the two-button popups call onCancel. The one-button popups call only onOk.
     */
    public interface PopupCallback {
        void onOk();

        void onCancel();
    }

    public interface PopupListener {

    }
}
