/*
 * Activity that shows a gray CatalogButton above a text line; the button's version-check callback
 * writes its count and badge total into that text. The button's attributes come from a Robolectric
 * attribute set, so the screen runs under Robolectric.
 */
package com.peldatia.android.appcataloglibrary;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;

/**
 * Example: a screen holding a CatalogButton; its click opens CatalogActivity.
 * mvn -B test -Dtest=AppStart -Dactivity=com.peldatia.android.appcataloglibrary.CatalogExample
 */
public class CatalogExample extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Declared final so the anonymous listener can write to it.
        final TextView versions = new TextView(this);

        // what <com.peldatia.android.appcataloglibrary.CatalogButton app:image_type="gray"/> in a layout gives
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.image_type, "gray").build();
        CatalogButton button = new CatalogButton(this, attrs);
        // The listener may fire after setContentView, and the text then updates in place.
        button.setOnVersionCheckListener(new OnVersionCheckListener() {
            @Override
            public void onVersionCheck(int count, int totalBadge) {
                versions.setText("This version " + count + ", latest " + totalBadge);
            }
        });

        layout.addView(button);
        layout.addView(versions);
        setContentView(layout);
    }
}
