package it.vola.soccorsisilenziosi;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads a screen as a user sees it. */
final class Screens {
    private Screens() {
    }

    /** The intent with which the launcher opens the app. */
    static android.content.Intent launcher(android.content.Context context) {
        return new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class);
    }

    /** The texts of the shown views, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    static String all(View view) {
        return String.join("\n", texts(view));
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first shown TextView (button, switch, label) whose text is exactly this. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(View root, String text) {
        tap(find(root, text), root, text);
    }

    /** The last of several controls with the same label (the one lowest on screen). */
    static void tapLast(View root, String text) {
        TextView last = null;
        for (View view : all(root, new ArrayList<>()))
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) last = (TextView) view;
        tap(last, root, text);
    }

    private static List<View> all(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static void tap(TextView view, View root, String text) {
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen:\n" + all(root));
        // A label inside a tile or a tab: the tap lands on the control that holds it.
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
    }

    /** The shown, clickable view with this content description (an icon button). */
    static View byDescription(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.isClickable() && description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    /** The shown text fields, in layout order. */
    static List<android.widget.EditText> fields(View view) {
        List<android.widget.EditText> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof android.widget.EditText) out.add((android.widget.EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(fields(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
