/*
 * Draws a drawable scaled into the largest square that fits the view and centred in it, then draws
 * a yellow "®" glyph at fixed fractions of that square, so the glyph scales and moves with the
 * artwork. add builds one and inserts it into a LinearLayout as a sizeDp by sizeDp square, centred
 * horizontally with a 12dp bottom margin.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** Draws the logo artwork with a registered-trademark badge. */
final class BrandMark extends View {
    private final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable artwork;

    BrandMark(Context context) {
        super(context);
        artwork = context.getDrawable(R.drawable.brand_logo_relief);
        badge.setColor(Color.rgb(0xFF, 0xD4, 0x00));
        setContentDescription("H24-24, marchio completo con scudo e simbolo registrato");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setElevation(UiKit.dp(context, 3f));
    }

    static BrandMark add(LinearLayout parent, int sizeDp) {
        BrandMark mark = new BrandMark(parent.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                UiKit.dp(parent.getContext(), sizeDp), UiKit.dp(parent.getContext(), sizeDp));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = UiKit.dp(parent.getContext(), 12f);
        parent.addView(mark, params);
        return mark;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 300 by 200 view gives a square of side 200 at left 50, top 0.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        artwork.setBounds(Math.round(left), Math.round(top), Math.round(left + size), Math.round(top + size));
        artwork.draw(canvas);
        // The glyph is 4.5% of the side, so 9px for a 200px square; drawText places its baseline
        // at 80.5% down and its left edge at 89% across the square.
        badge.setTextSize(size * .045f);
        canvas.drawText("®", left + size * .890f, top + size * .805f, badge);
    }
}
