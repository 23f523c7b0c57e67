/*
 * Drives DialerActivity under Robolectric the way a user would. Each test finds keys by their
 * content description, taps them, and then checks the number field, the saved preferences, the
 * started intents or the calls recorded by the shadow TelecomManager. The setup method opens a
 * fresh keypad before every test, so root and number always belong to a new window. For the lists,
 * PhoneBook is registered as the provider for both the contacts and the call-log authorities, and
 * holdThePhoneRole marks the dialer role as held before the lists are opened.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The phone app's keypad: editing, speed dial, voicemail and a new contact. */
@RunWith(RobolectricTestRunner.class)
public class DialerJobsTest {
    private Application app;
    private DialerActivity dialer;
    private View root;
    private EditText number;

    @Before public void open() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity is built, so the activity starts with
        // CALL_PHONE already held when tests place calls.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // An ACTION_DIAL intent with an empty tel: URI opens the keypad with an empty number.
        // theKeypadEditsTheNumber relies on this when it expects exactly the digits it tapped.
        dialer = Robolectric.buildActivity(DialerActivity.class,
                new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:"))).setup().get();
        root = dialer.getWindow().getDecorView();
        number = dialer.findViewById(R.id.phone_number_input);
    }

    /** The user has made H24-24 the phone app. */
    static void holdThePhoneRole(Context context) {
        // The role is first made available and then marked as held, so RoleManager reports the
        // dialer role as held by this app.
        RoleManager roles = context.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_DIALER);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
    }

    /**
     * The shadow records every outgoing call placed through TelecomManager, so the tests read
     * entry 0 to see the first address dialled.
     */
    private org.robolectric.shadows.ShadowTelecomManager telecom() {
        return shadowOf(dialer.getSystemService(TelecomManager.class));
    }

    /**
     * Searches the package's launcher activities for DialerActivity, checks its label and icon,
     * then launches it through that same launcher intent.
     */
    @Test public void theAppListShowsThePhoneAndOpensIt() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        android.content.pm.ActivityInfo phone = null;
        for (android.content.pm.ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0))
            if (entry.activityInfo.name.equals(DialerActivity.class.getName())) phone = entry.activityInfo;
        assertEquals("Telefono H24-24", phone.loadLabel(app.getPackageManager()).toString());
        assertEquals(R.drawable.phone_launcher, phone.getIconResource());
        DialerActivity opened = Robolectric.buildActivity(DialerActivity.class,
                launcher.setClassName(app, phone.name)).setup().get();
        assertTrue(Screens.all(opened.getWindow().getDecorView()).startsWith("Telefono"));
    }

    @Test public void theKeypadEditsTheNumber() {
        // Two taps on 3 and one on 4 give 334. Cancella then removes only the last digit, leaving
        // 33, and a long press on 0 appends + instead of 0, giving 33+.
        for (String key : new String[] {"3 DEF", "3 DEF", "4 GHI"}) Screens.byDescription(root, key).performClick();
        assertEquals("334", number.getText().toString());
        Screens.byDescription(root, "Cancella").performClick();
        assertEquals("33", number.getText().toString());
        Screens.byDescription(root, "0 +").performLongClick();
        assertEquals("33+", number.getText().toString());
    }

    @Test public void aSpeedDialKeyIsAssignedThenCalls() {
        // On an unassigned key a long press opens the assignment editor, and the looper is idled
        // so the dialog is shown before it is read.
        Screens.byDescription(root, "5 JKL").performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Screens.fields(editor.getWindow().getDecorView()).get(0).setText("+39 333 9998877");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The number is stored under speedDial:5 with its spaces removed, so +39 333 9998877
        // becomes +393339998877.
        assertEquals("+393339998877", Prefs.get(app).getString("speedDial:5", ""));
        // Once the key is assigned, the same long press places a call instead of opening the
        // editor.
        Screens.byDescription(root, "5 JKL").performLongClick();
        assertEquals("+393339998877", telecom().getAllOutgoingCalls().get(0).address.getSchemeSpecificPart());
    }

    @Test public void voicemailIsCalledAfterItsConfirmation() {
        // A long press on 1 asks for confirmation first, and only the positive button leads to a
        // call.
        Screens.byDescription(root, "1").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The call appears only after the looper is idled, so it is posted to the main thread
        // rather than placed during the click.
        ShadowLooper.idleMainLooper();
        assertEquals("voicemail:", telecom().getAllOutgoingCalls().get(0).address.toString());
    }

    @Test public void aTypedNumberOpensANewContact() {
        number.setText("+39 333 1112222");
        Screens.tap(root, "Salva nei contatti");
        Intent insert = shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
        // The typed number reaches the Insert.PHONE extra with its spaces stripped: +39 333
        // 1112222 becomes +393331112222.
        assertEquals("+393331112222", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test public void contactsAndRecentsListTheirRowsAndCallThem() {
        // Rows are maps keyed by column name. data2 set to 2 is the mobile phone type, shown as
        // Mobile, and starred set to 1 adds the ★ after the name.
        PhoneBook.CONTACTS.clear();
        PhoneBook.CONTACTS.add(java.util.Map.of("display_name", "Anna Bianchi", "data1", "+39 333 5556666",
                "data2", 2, "contact_id", 7L, "starred", 1));
        PhoneBook.CALLS.clear();
        PhoneBook.CALLS.add(java.util.Map.of("name", "Marco", "number", "+393337778888", "date", System.currentTimeMillis() - 60_000,
                "type", android.provider.CallLog.Calls.MISSED_TYPE, "presentation", android.provider.CallLog.Calls.PRESENTATION_ALLOWED,
                "_id", 3L, "duration", 0L));
        // One PhoneBook class serves both authorities from its static lists, which is why both
        // lists are cleared before being filled.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        Robolectric.setupContentProvider(PhoneBook.class, "call_log");
        // Permissions and the role are set before the tabs are tapped, and the lists load off the
        // main thread, so each tab's text is awaited.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_CALL_LOG);
        holdThePhoneRole(app);

        Screens.tap(root, "Rubrica");
        Flow.await("the contacts", () -> Screens.all(root).contains("Anna Bianchi ★"));
        assertTrue(Screens.all(root).contains("+39 333 5556666 · Mobile"));
        Screens.tap(root, "Registro");
        Flow.await("the recents", () -> Screens.all(root).contains("Marco"));
        // The missed-call type is shown as Persa followed by a separator; the row's single Chiama
        // button dials that row's stored number.
        assertTrue(Screens.all(root).contains("Persa · "));
        Screens.byDescription(root, "Chiama").performClick();
        assertEquals("+393337778888", telecom().getAllOutgoingCalls().get(0).address.getSchemeSpecificPart());
    }
}
