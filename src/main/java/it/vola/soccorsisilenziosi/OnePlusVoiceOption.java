/*
 * Adds a settings button tagged "call-message", the tag that ModernUi.settings later moves, which
 * opens VoiceSetupActivity.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

final class OnePlusVoiceOption implements Runnable {
    private final Context context;

    private OnePlusVoiceOption(Context context) {
        this.context = context;
    }

    static void entry(LinearLayout screen) {
        Context context = screen.getContext();
        UiKit.button(screen, "Messaggio vocale in chiamata",
                new OnePlusVoiceOption(context))
                .setTag("call-message");
    }

    /**
     * Returns hasLocal when LocalVoiceSupport.supported() is true, otherwise the larger of the
     * two. For example, native 1 and local 0 give 1 when local support is absent.
     */
    static int volumeTarget(int hasNative, int hasLocal) {
        return LocalVoiceSupport.supported()
                ? hasLocal
                : Math.max(hasNative, hasLocal);
    }

    @Override
    public void run() {
        context.startActivity(new Intent(context, VoiceSetupActivity.class));
    }
}
