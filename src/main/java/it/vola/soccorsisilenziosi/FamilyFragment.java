/*
 * Shows the family screen: it builds an empty vertical layout, lets a FamilyPanel fill it and
 * forwards lifecycle and activity results to that panel. The panel's pendingRemoval value is saved
 * and restored across recreation under the key "removal".
 */
package it.vola.soccorsisilenziosi;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class FamilyFragment extends Fragment {
    private FamilyPanel controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup unusedParent, Bundle state) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        // A new panel is made each time the view is created.
        controller = new FamilyPanel(getActivity(), this, content);
        if (state != null) controller.pendingRemoval = state.getString("removal");
        return content;
    }

    @Override public void onResume() { super.onResume(); controller.resume(); }
    /**
     * The panel is paused and shut down before the superclass handles the same event.
     */
    @Override public void onPause() { controller.pause(); super.onPause(); }
    @Override public void onDestroyView() { controller.shutdown(); super.onDestroyView(); }
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // controller is null if no view was ever created, so the check avoids a crash.
        if (controller != null) state.putString("removal", controller.pendingRemoval);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (controller != null) controller.onActivityResult(request, result, data);
    }
}
