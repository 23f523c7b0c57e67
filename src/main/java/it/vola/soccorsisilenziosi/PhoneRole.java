/*
 * Reports whether this app holds the dialer role, treating a missing role service, an unavailable
 * role or any runtime failure as not held.
 */
package it.vola.soccorsisilenziosi;

import android.app.role.RoleManager;
import android.content.Context;

final class PhoneRole {
    private PhoneRole() {}

    static boolean held(Context context) {
        try {
            RoleManager manager = context.getSystemService(RoleManager.class);
            return manager != null
                    && manager.isRoleAvailable(RoleManager.ROLE_DIALER)
                    && manager.isRoleHeld(RoleManager.ROLE_DIALER);
        } catch (RuntimeException exception) {
            return false;
        }
    }
}
