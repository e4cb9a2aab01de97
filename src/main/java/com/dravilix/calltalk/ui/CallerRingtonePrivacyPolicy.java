/*
 * Shows the privacy policy from an HTML string resource in a TextView under a toolbar with a back
 * arrow, and makes the links in the text tappable.
 */
package com.dravilix.calltalk.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravilix.calltalk.R;

public class CallerRingtonePrivacyPolicy extends AppCompatActivity {
    private TextView privacyText;

    /**
     * Null becomes an empty string. Each "&middot;" entity becomes a space, so "a&middot;b"
     * becomes "a b".
     */
    public static String replaceMiddotEntity(String s) {
        if (s == null) {
            return "";
        } else {
            return s.replace("&middot;", " ");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Spanned policyHtml;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);
        Toolbar toolbar = findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        privacyText = findViewById(R.id.txt_privacy);

        String policy = getString(R.string.privacy_html);

        // On API 24 and later, middot entities are replaced with spaces before parsing in legacy
        // mode. Older versions parse the raw string with the single-argument fromHtml, so the
        // middot entities are left in the text there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            policyHtml = Html.fromHtml(replaceMiddotEntity(policy), Html.FROM_HTML_MODE_LEGACY);
        } else {
            policyHtml = Html.fromHtml(policy);
        }

        privacyText.setText(policyHtml);

        // Without LinkMovementMethod, the link spans produced by fromHtml would not respond to
        // taps.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and super's result is still returned for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
