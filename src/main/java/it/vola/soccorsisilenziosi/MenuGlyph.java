/*
 * Creates a DashboardUi.GlyphDrawable for the named glyph at 22 dp with a fixed constant.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.graphics.drawable.Drawable;

final class MenuGlyph {
    static Drawable make(Context c, String name) {
        int size = UiKit.dp(c, 22.0F);
        return new DashboardUi.GlyphDrawable(name, 0xFF102B53, size);
    }
}
