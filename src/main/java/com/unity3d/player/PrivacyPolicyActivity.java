/*
 * Shows a one-time consent screen before the main activity. A boolean stored in the
 * PrivacyPolicyPrefs preferences decides the path: if it is set, the app goes straight to
 * MyActivity. Otherwise the layout shows two agreement links, a cancel button that closes the
 * task, and an agree button that stores consent and continues.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvevel.unityplayer.R;

public class PrivacyPolicyActivity extends Activity {
    TextView userAgreementText;
    TextView privacyPolicyLink;
    TextView btnCancel;
    TextView btnAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences("PrivacyPolicyPrefs", MODE_PRIVATE);
        boolean isAgreed = preferences.getBoolean("isAgreed", false);
        // Returns before setContentView, so a user who has agreed never sees the layout and this
        // activity finishes at once.
        if (isAgreed) {
            redirectToMyActivity();
            return;
        }

        setContentView(R.layout.activity_privacy_policy);

        userAgreementText = findViewById(R.id.user_agreement_text);
        privacyPolicyLink = findViewById(R.id.privacy_policy_link);
        btnCancel = findViewById(R.id.cancel_button);
        btnAgree = findViewById(R.id.agree_button);

        userAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timestamp makes each opened URL distinct, so a cached copy is not reused.
                String url = "https://app.example/agreement/user.html" + "?timestamp=" + System.currentTimeMillis();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://app.example/agreement/privacy.html" + "?timestamp=" + System.currentTimeMillis();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes this activity and those below it with the same affinity,
                // so declining exits without saving anything.
                finishAffinity();
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isAgreed", true);
                // apply updates the in-memory value at once and writes to disk in the background,
                // so a later check in this process already sees consent.
                editor.apply();

                redirectToMyActivity();
            }
        });
    }

    private void redirectToMyActivity() {
        Intent intent = new Intent(this, MyActivity.class);
        startActivity(intent);
        // finish removes this screen, so pressing back in MyActivity does not return here.
        finish();
    }
}
