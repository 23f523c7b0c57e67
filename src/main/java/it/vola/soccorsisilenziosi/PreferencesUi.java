/*
 * Gives preference screens a white rounded look with teal accents, both for new rows and for
 * existing section cards.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/** Preferences styling. */
final class PreferencesUi {

    private static final int SURFACE = Color.WHITE;

    /**
     * Builds a tall button aligned to the start, with a 24dp teal glyph before the label in layout
     * direction.
     */
    static Button row(LinearLayout parent, String label, String glyph, Runnable action) {
        Context c = parent.getContext();
        Button button = UiKit.button(parent, label, action);
        button.setTextSize(17f);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinimumHeight(UiKit.dp(c, 72));
        button.setPadding(UiKit.dp(c, 20), UiKit.dp(c, 16), UiKit.dp(c, 20), UiKit.dp(c, 16));
        button.setBackground(UiKit.touch(c, SURFACE, Color.TRANSPARENT, 22, false));
        button.setCompoundDrawablePadding(UiKit.dp(c, 16));
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new DashboardUi.GlyphDrawable(glyph, UiKit.TEAL, UiKit.dp(c, 24)), null, null, null
        );
        return button;
    }

    /**
     * Needs content's parent to be a ViewGroup card whose first child is a Button header; any
     * other layout fails the casts. Only the card background and the header are styled.
     */
    static void styleSection(LinearLayout content) {
        Context c = content.getContext();
        // The section card holds the header button first, then the content.
        ViewGroup card = (ViewGroup) content.getParent();
        card.setBackground(UiKit.surface(c, SURFACE, Color.TRANSPARENT, 22));
        Button header = (Button) card.getChildAt(0);
        header.setBackground(UiKit.touch(c, SURFACE, Color.TRANSPARENT, 12, false));
        header.setTextColor(UiKit.TEAL);
    }
}
