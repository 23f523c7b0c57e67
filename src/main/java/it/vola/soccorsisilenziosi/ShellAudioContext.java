package it.vola.soccorsisilenziosi;

import android.content.Context;

/**
 * Inside the Shizuku process (uid 2000): a Context of the shell package, so that its
 * AudioManager and permission checks are attributed to the shell and not to this app.
 */
final class ShellAudioContext {
    static final String SHELL = "com.android.shell";

    private ShellAudioContext() {
    }

    static Context create(Context appContext) throws Exception {
        return appContext.createPackageContext(SHELL, 0);
    }
}
