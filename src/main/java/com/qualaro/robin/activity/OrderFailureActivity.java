/*
 * Shown after an unsuccessful order: it appends a configured suffix to the layout's message and
 * sends the user back to HomeActivity from either the done button or the back key. Both exits use
 * FLAG_ACTIVITY_CLEAR_TOP, so an existing HomeActivity in the stack is reused and the screens
 * above it are dropped.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.qualaro.model.AppConstants;
import com.qualaro.carplus.R;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

public class OrderFailureActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_failure);

        FontTextView messageTextView = findViewById(R.id.failure_msg_textview);
        // The suffix is appended to whatever text the layout already holds, so the message reads
        // as layout text followed by AppConstants.failureMessageSuffix.
        messageTextView.setText(messageTextView.getText() + AppConstants.failureMessageSuffix);

        FontButton doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderFailureActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        AppUtils.setupToolbar(this);

        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_order_failure));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never just pops this screen; it always routes
        // home, like the done button.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


}
