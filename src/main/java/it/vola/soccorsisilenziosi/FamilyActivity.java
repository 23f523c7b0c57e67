/*
 * A trampoline activity that relaunches the app's launch activity with extras asking it to open
 * settings on private contacts, then finishes. entry builds the settings section: a switch that
 * shows or hides a frame, which hosts FamilyFragment once it is visible.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

/** Apre le impostazioni dell'app sulla sezione dei contatti privati. */
public final class FamilyActivity extends Activity {
    static void entry(LinearLayout root) {
        // The cast requires root to belong to an Activity.
        Activity activity = (Activity) root.getContext();
        Switch privacy = new Switch(activity);
        UiKit.choice(privacy);
        privacy.setTextSize(18);
        privacy.setTag("privateContactsSwitch");
        privacy.setText(FamilyText.t(activity, "title"));
        privacy.setTextColor(Color.rgb(165, 28, 39));
        root.addView(privacy, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout section = new FrameLayout(activity);
        // The frame needs a fixed id to act as the fragment container.
        section.setId(0xf02411);
        boolean openingFamily =
                activity.getIntent().getBooleanExtra("openPrivateContacts", false);
        // The extra is removed so a later rebuild from the same intent starts with the section
        // collapsed.
        activity.getIntent().removeExtra("openPrivateContacts");
        privacy.setChecked(openingFamily);
        section.setVisibility(openingFamily ? View.VISIBLE : View.GONE);
        root.addView(section);
        privacy.setOnCheckedChangeListener((button, open) ->
                section.setVisibility(open ? View.VISIBLE : View.GONE));
        // Il frammento viene aggiunto solo quando la sezione è visibile.
        section.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!section.isShown() || activity.isFinishing() || activity.isDestroyed())
                return;
            FragmentManager fragments = activity.getFragmentManager();
            if (fragments.isStateSaved()
                    || fragments.findFragmentByTag("private-contacts") != null)
                return;
            fragments.beginTransaction()
                    .add(section.getId(), new FamilyFragment(), "private-contacts")
                    .commitNow();
        });
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent app = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // If the package has no launch intent, the activity just finishes.
        if (app != null) {
            startActivity(app.putExtra("openSettings", true)
                    .putExtra("openPrivateContacts", true));
        }
        finish();
    }
}
