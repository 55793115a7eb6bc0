package com.tallador.SubmarineSoundsLite;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    // Controls
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since every findViewById below searches it; each result is
        // null-checked, so the layout may leave out any of these views.
        setContentView(R.layout.about_layout);

        toolbar = findViewById(R.id.toolbar);
        // Without a toolbar in the layout, getSupportActionBar falls back to whatever the theme
        // supplies, which may be null.
        if (toolbar != null)
            setSupportActionBar(toolbar);

        // The title is the about title formatted with the app name.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView versionTextView = findViewById(R.id.app_version);
        // The version name is placed into a format string and the result is parsed as HTML, so
        // markup in the string resource is rendered.
        if (versionTextView != null)
            versionTextView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));

        TextView developedByTextView = findViewById(R.id.app_developer);
        if (developedByTextView != null) {
            developedByTextView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            // Visibility is forced on here, whatever the layout sets.
            developedByTextView.setVisibility(View.VISIBLE);
        }

        TextView buildTextView = findViewById(R.id.build_version);
        if (buildTextView != null)
            buildTextView.setText(getString(R.string.about_dialog_build_version, "5.0.7/419"));

        TextView copyrightTextView = findViewById(R.id.copyright);
        if (copyrightTextView != null)
            copyrightTextView.setText(getString(R.string.about_dialog_copyright, "2017"));

        // The analytics notice and the custom text are hidden unconditionally, while the separator
        // below is forced visible.
        View analyticsNoticeV = findViewById(R.id.analytics_notice);
        if (analyticsNoticeV != null)
            analyticsNoticeV.setVisibility(View.GONE);

        View separatorV = findViewById(R.id.about_separator);
        if (separatorV != null)
            separatorV.setVisibility(View.VISIBLE);

        // The container, logo and banner views below are all hidden, each only if the layout has
        // it.
        View andromoContainerV = findViewById(R.id.about_andromo);
        if (andromoContainerV != null)
            andromoContainerV.setVisibility(View.GONE);

        View andromoLogoV = findViewById(R.id.andromo_logo);
        if (andromoLogoV != null)
            andromoLogoV.setVisibility(View.GONE);

        View andromoBannerV = findViewById(R.id.andromo_banner);
        if (andromoBannerV != null)
            andromoBannerV.setVisibility(View.GONE);

        TextView customTextView = findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle home button
        if (item.getItemId() == android.R.id.home) {
            // finish closes the screen, yet the item still goes to the superclass, whose result is
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
