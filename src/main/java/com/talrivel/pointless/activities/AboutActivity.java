/*
 * Static about screen: back closes it, and the terms and studio buttons open fixed web pages
 * through UserInterfaceUtils.showUrl.
 */
package com.talrivel.pointless.activities;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;

import com.talrivel.pointless.R;
import com.talrivel.pointless.utils.UserInterfaceUtils;

public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        Button backButton = (Button) findViewById(R.id.BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to whichever screen opened this one.
                finish();
            }
        });

        SpannableString termsString = new SpannableString("Terms and Conditions");
        // Underlines the whole label, 0 to its length, so the button reads as a link; the text set
        // here replaces any label from the layout.
        termsString.setSpan(new UnderlineSpan(), 0, termsString.length(), 0);
        ((Button)findViewById(R.id.AboutTermsButton)).setText(termsString);

        SpannableString jamString = new SpannableString("Studio");
        // Only AboutJamButton2 gets underlined text; AboutJamButton keeps its layout label.
        jamString.setSpan(new UnderlineSpan(), 0, jamString.length(), 0);
        ((Button)findViewById(R.id.AboutJamButton2)).setText(jamString);

        ((Button)findViewById(R.id.AboutTermsButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInterfaceUtils.showUrl(AboutActivity.this, "http://www.app-site.example/terms");
            }
        });

        ((Button)findViewById(R.id.AboutJamButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both studio buttons open the same page; each listener needs its button in the
                // layout, because a missing view makes findViewById return null and the call
                // fails.
                UserInterfaceUtils.showUrl(AboutActivity.this, "http://www.studio-site.example/");
            }
        });

        ((Button)findViewById(R.id.AboutJamButton2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInterfaceUtils.showUrl(AboutActivity.this, "http://www.studio-site.example/");
            }
        });
    }
}
