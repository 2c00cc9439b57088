/*
 * A RelativeLayout that inflates a label, a progress circle and a result image, and shows exactly
 * one of them at a time through show. A tap while idle switches to the progress circle and then
 * calls the SubmitListener. The caller then calls showSuccess or showError, and later resetState
 * or cancelLoading to bring back the label and accept taps again. The setters return the button so
 * calls can be chained.
 */
package com.qualaro.widget.ButtonLoadingCircular;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualaro.carplus.R;
import com.qualaro.utils.AppUtils;

/**
 * Rounded submit button that turns into a progress circle while a request runs, then shows a
 * success or error image. A tap starts loading and calls the SubmitListener.
 */
public class MyLoadingButton extends RelativeLayout {

    public interface SubmitListener {
        void onSubmit();
    }

    private final TextView label;
    private final ProgressBar progress;
    private final ImageView resultImage;
    private SubmitListener listener;
    private Drawable successDrawable;
    private Drawable errorDrawable;
    /**
     * Length in milliseconds of the fade-in that show applies to the view it makes visible.
     */
    private int animationDuration = 300;
    /**
     * Set by startLoading and cleared only by resetState, so showing a success or error result
     * keeps taps blocked until a reset.
     */
    private boolean loading;

    public MyLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.template_loading_button, this, true);
        label = findViewById(R.id.loading_button_label);
        progress = findViewById(R.id.loading_button_progress);
        resultImage = findViewById(R.id.loading_button_result);
        GradientDrawable background = new GradientDrawable();
        // Gives the button 4 dp rounded corners; no fill colour is set here.
        background.setCornerRadius(AppUtils.dpToPx(4));
        setBackground(background);
        setOnClickListener(v -> onTapped());
    }

    private void onTapped() {
        // Taps are ignored while loading, so a double tap submits only once.
        if (loading) {
            return;
        }
        // Loading starts before the listener runs, so a listener that fails at once can call
        // showError or resetState straight away.
        startLoading();
        if (listener != null) {
            listener.onSubmit();
        }
    }

    public void setSubmitListener(SubmitListener listener) {
        this.listener = listener;
    }

    public MyLoadingButton setAnimationDuration(int duration) {
        this.animationDuration = duration;
        return this;
    }

    public MyLoadingButton setSuccessDrawable(Drawable drawable) {
        this.successDrawable = drawable;
        return this;
    }

    public MyLoadingButton setErrorDrawable(Drawable drawable) {
        this.errorDrawable = drawable;
        return this;
    }

    public MyLoadingButton setButtonText(String text) {
        label.setText(text);
        return this;
    }

    public MyLoadingButton setLabelColor(int color) {
        label.setTextColor(color);
        return this;
    }

    public void setProgressColorRes(int colorRes) {
        // The colour resource is resolved once and used as the spinner tint for every state.
        progress.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(colorRes)));
    }

    public void startLoading() {
        loading = true;
        show(progress);
    }

    public void showSuccess() {
        // A success drawable that was never set leaves the image empty.
        resultImage.setImageDrawable(successDrawable);
        show(resultImage);
    }

    public void showError() {
        resultImage.setImageDrawable(errorDrawable);
        show(resultImage);
    }

    /**
     * Behaves exactly like resetState: back to the label, with taps allowed.
     */
    public void cancelLoading() {
        resetState();
    }

    public void resetState() {
        loading = false;
        show(label);
    }

    // Shows one of label, progress circle and result image, fading it in.
    private void show(View view) {
        label.setVisibility(view == label ? VISIBLE : GONE);
        progress.setVisibility(view == progress ? VISIBLE : GONE);
        resultImage.setVisibility(view == resultImage ? VISIBLE : GONE);
        // Alpha restarts at 0, so every switch fades in again, even when the same view is shown
        // twice in a row.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(animationDuration);
    }
}
