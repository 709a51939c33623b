/*
 * Builds the store link once in the constructor from the prefix and the featured app's ID.
 * showFeaturedApp then shows the bundled image and opens that link on a tap.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the featured app's image in a view; a tap opens its page on the store that the link
 * prefix belongs to.
 */
public class FeaturedApp {
    private Activity activity;
    private ImageView view;
    private String featureURL;

    public FeaturedApp(Activity thisActivity, ImageView featureView, String featurePrefix, String apeMarketID,
                       String platform) {
        activity = thisActivity;
        view = featureView;
        // The prefix is the platform's own, so the platform needs no further choice here.
        featureURL = featurePrefix + apeMarketID;
    }

    public void showFeaturedApp() {
        // The image is a fixed resource. The view is made visible only here, so it keeps its
        // layout visibility until this runs.
        view.setImageResource(R.drawable.featured_app);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(featureURL)));
            }
        });
    }
}
