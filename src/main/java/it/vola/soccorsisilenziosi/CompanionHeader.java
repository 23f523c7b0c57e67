/*
 * Adds a fixed 116 dp banner to the top of the parent. It shows a decorative photo stretched over
 * the full area at slight transparency, with a 104 dp BrandMark centered on it. Below the banner
 * comes a bold, centered slogan line.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CompanionHeader {
    private CompanionHeader() { }

    static void add(LinearLayout parent) {
        Context c = parent.getContext();
        FrameLayout header = new FrameLayout(c);
        ImageView photo = new ImageView(c);
        photo.setImageResource(R.drawable.companion_header);
        // FIT_XY stretches the image to the banner's size without keeping its aspect ratio.
        photo.setScaleType(ImageView.ScaleType.FIT_XY);
        photo.setAlpha(0.94F);
        // The photo is decorative, so screen readers skip it.
        photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(photo, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        BrandMark brand = new BrandMark(c);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
            UiKit.dp(c, 104.0F), UiKit.dp(c, 104.0F), Gravity.CENTER);
        header.addView(brand, p);
        // The 116 dp height leaves 6 dp above and below the centered 104 dp mark.
        parent.addView(header, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(c, 116.0F)));
        // The slogan text is passed as it stands, without going through CompanionLanguage.
        TextView slogan = UiKit.text(parent, "STOP VIOLENZA", 15);
        slogan.setGravity(Gravity.CENTER);
        slogan.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        slogan.setPadding(0, UiKit.dp(c, 3.0F), 0, 0);
    }
}
