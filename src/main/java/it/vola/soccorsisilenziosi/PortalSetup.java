/*
 * Runs the portal onboarding: route decides whether an activity must hand off to the setup wizard,
 * consentControls builds the profile fields and the position checkbox in a wizard panel, and
 * register checks those fields and sends them to the portal on a background executor. State lives
 * in the PortalLink preferences. "enrolled" and "profileAccepted" mark a confirmed profile, and
 * the "onboarding" string moves from "setup" to "intro" (markIntro) to "activate" (completed)
 * until startAccepted removes it. Typed values survive panel rebuilds through a draft Bundle the
 * caller owns.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** First-run onboarding and consent layer for the private H24-24 portal. */
public final class PortalSetup {

    /**
     * Callbacks from the wizard activity: portalNext runs after the server confirms a profile, and
     * portalActivate runs after completed sets the step to "activate". register casts its activity
     * to this type without checking, while completed checks instanceof first.
     */
    public interface Host {
        void portalNext();

        void portalActivate();
    }

    /**
     * Activities with a registration request in flight, so a repeat register call returns true
     * without sending again. Keys are weak, and the UI-thread reply removes the entry.
     */
    private static final Set<Activity> registering =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Strict resolving rejects impossible dates instead of adjusting them: "31/02/2000" fails to
     * parse, while "29/02/2024" is accepted.
     */
    private static final DateTimeFormatter BIRTH_FORMAT =
            DateTimeFormatter.ofPattern("dd/MM/uuuu", Locale.ITALIAN)
                    .withResolverStyle(ResolverStyle.STRICT);
    private static final String DURING_ALARM_TEXT =
            "Facoltativo. Durante un mio allarme consento di inviare al portale privato H24-24 "
                    + "la posizione precisa iniziale e gli aggiornamenti disponibili circa ogni "
                    + "30 secondi fino allo stop. Il gestore può conservarli per 30 giorni ed "
                    + "esportarli su richiesta delle autorità.";
    /**
     * Shown only for a saved consent that is checked but limited to the initial fix.
     */
    private static final String FIRST_POINT_TEXT =
            "Il mio consenso precedente riguarda la sola posizione precisa disponibile "
                    + "all’avvio dell’allarme, conservata per 30 giorni. Per revocarlo deseleziono "
                    + "questa casella. Per autorizzare anche gli aggiornamenti durante l’allarme "
                    + "posso poi selezionarla di nuovo.";

    /**
     * register finds this box by its tag and reads duringAlarm only when the view has this type;
     * otherwise updates during the alarm count as refused.
     */
    private static final class LocationChoice extends CheckBox {
        boolean duringAlarm;

        LocationChoice(Context context) {
            super(context);
        }
    }

    /**
     * An empty string means no onboarding step is pending.
     */
    static String step(Context c) {
        return PortalLink.prefs(c).getString("onboarding", "");
    }

    public static boolean enrolled(Context c) {
        return PortalLink.prefs(c).getBoolean("enrolled", false);
    }

    /**
     * Returns false when the caller may go on; otherwise starts the wizard, finishes the caller
     * and returns true. Example: an accepted profile with step "intro" opens the wizard at its
     * default step, while a missing profile opens it at CONSENT.
     */
    public static boolean route(Activity a) {
        boolean enrolled = enrolled(a);
        String step = step(a);
        boolean profileAccepted = PortalLink.prefs(a)
                .getBoolean("profileAccepted", false);
        // No wizard needed for a blocked account or a finished, accepted onboarding.
        if (enrolled && (PortalLink.accountBlocked(a) || (step.isEmpty() && profileAccepted))) {
            return false;
        }
        Intent wizard = new Intent().setClassName(a, "it.vola.soccorsisilenziosi.SetupWizardActivity");
        // Blocked status skips the wizard only for enrolled accounts, so a device that is not
        // enrolled always reaches this point.
        if (!enrolled || !profileAccepted) {
            // Open the wizard directly at the profile registration step.
            wizard.putExtra(SetupWizardActivity.EXTRA_STEP, SetupWizardActivity.CONSENT);
        }
        a.startActivity(wizard);
        a.finish();
        return true;
    }

    /**
     * The tag is the draft key, which is how register finds the field later. A draft value wins
     * over initial, so a rebuilt panel shows what was typed.
     */
    private static EditText profileField(
            LinearLayout root,
            Bundle draft,
            String key,
            String label,
            String initial,
            int inputType
    ) {
        // The draft bundle keeps typed values when the panel is rebuilt.
        EditText field = UiKit.field(root, label, draft.getString(key, initial));
        field.setTag(key);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                    CharSequence value,
                    int start,
                    int count,
                    int after
            ) {
            }

            @Override public void onTextChanged(
                    CharSequence value,
                    int start,
                    int before,
                    int count
            ) {
                // Each keystroke writes the whole current text, so the Bundle holds the latest
                // value even if the panel is torn down.
                draft.putString(key, value.toString());
            }

            @Override public void afterTextChanged(Editable value) {
            }
        });
        return field;
    }

    /**
     * The profile fields and the consent wiring appear only until a profile is accepted. Each
     * value is read from the draft first, then from the saved preference, then defaults to false.
     */
    public static void consentControls(LinearLayout root, CheckBox consent, Bundle draft) {
        Context context = root.getContext();
        SharedPreferences state = PortalLink.prefs(context);
        boolean profileAccepted = state.getBoolean("profileAccepted", false);
        if (!profileAccepted) {
            consent.setChecked(draft.getBoolean("h24.profile.consent", false));
            consent.setOnCheckedChangeListener((b, checked) ->
                    draft.putBoolean("h24.profile.consent", checked));
            // The locally saved name prefills the first-name field.
            String local = context.getSharedPreferences("setup", Context.MODE_PRIVATE)
                    .getString("name", "")
                    .trim();
            profileField(root, draft, "h24.first", "Nome", local, InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            profileField(root, draft, "h24.last", "Cognome", "", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            profileField(root, draft, "h24.birth", "Data di nascita (gg/mm/aaaa)", "",
                    InputType.TYPE_CLASS_DATETIME
                            | InputType.TYPE_DATETIME_VARIATION_DATE);
        }
        consent.setText("Acconsento alle funzioni descritte e al collegamento al gestore "
                + "H24-24. Il portale privato conserva nome, cognome e data di nascita dichiarati. "
                + "Riceve l’identificativo del dispositivo, la lingua, gli orari di accesso e gli "
                + "eventi di allarme. Il gestore può inviare avvisi, sospendere o revocare gli "
                + "allarmi automatici. Gli eventi sono conservati per 30 giorni.");

        // The subtype carries whether the position consent also covers updates during the alarm.
        LocationChoice gps = new LocationChoice(context);
        gps.setTag("h24.alarm.position");
        gps.duringAlarm = draft.getBoolean(
                "h24.gps.during",
                state.getBoolean("gpsDuringAlarm", false)
        );
        gps.setChecked(draft.getBoolean("h24.gps", state.getBoolean("gps", false)));
        // Example: saved gps true with gpsDuringAlarm false shows FIRST_POINT_TEXT; any other
        // combination shows DURING_ALARM_TEXT.
        gps.setText(gps.isChecked() && !gps.duringAlarm ? FIRST_POINT_TEXT : DURING_ALARM_TEXT);
        gps.setOnCheckedChangeListener((b, checked) -> {
            // Any toggle is an explicit choice that also covers updates during the alarm.
            gps.duringAlarm = checked;
            gps.setText(DURING_ALARM_TEXT);
            draft.putBoolean("h24.gps", checked);
            draft.putBoolean("h24.gps.during", checked);
            // Once the profile is accepted the choice is saved immediately; otherwise at registration.
            if (profileAccepted) {
                // Before acceptance nothing is saved here; register reads the checked state and
                // duringAlarm from this view.
                state.edit()
                        .putBoolean("gps", checked)
                        .putBoolean("gpsDuringAlarm", checked)
                        .apply();
            }
        });
        root.addView(gps);
    }

    /**
     * Returns the trimmed text, or null after flagging and focusing the field. Length counts code
     * points, so 101 emoji (202 chars) are rejected, and so is any control character such as a
     * tab.
     */
    private static String name(EditText input) {
        String value = input.getText().toString().trim();
        if (value.isEmpty() || value.codePointCount(0, value.length()) > 100
                || value.codePoints().anyMatch(Character::isISOControl)) {
            input.setError("Inserisci da 1 a 100 caratteri.");
            input.requestFocus();
            return null;
        }
        return value;
    }

    /**
     * Returns null for text that won't parse, a year below 1, or a date after today. Today itself
     * is allowed, and because today is passed in, the result depends only on the arguments.
     */
    static LocalDate birthDate(String value, LocalDate today) {
        try {
            LocalDate birth = LocalDate.parse(value.trim(), BIRTH_FORMAT);
            return birth.getYear() >= 1 && !birth.isAfter(today) ? birth : null;
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Returns false only when a profile is already enrolled and accepted. Every other path returns
     * true: a field failed, a request is pending, the tagged views are missing, or a request was
     * just started. Checking stops at the first bad field.
     */
    public static boolean register(Activity activity, LinearLayout root) {
        SharedPreferences state = PortalLink.prefs(activity);
        if (enrolled(activity) && state.getBoolean("profileAccepted", false)) {
            return false;
        }
        if (registering.contains(activity)) {
            return true;
        }
        CheckBox consent = root.findViewWithTag("h24.alarm.position");
        EditText first = root.findViewWithTag("h24.first");
        EditText last = root.findViewWithTag("h24.last");
        EditText birth = root.findViewWithTag("h24.birth");
        if (consent == null || first == null || last == null || birth == null) {
            return true;
        }
        String givenName = name(first);
        if (givenName == null) {
            return true;
        }
        String surname = name(last);
        if (surname == null) {
            return true;
        }
        // Today is taken in the Europe/Rome zone, whatever the device zone is.
        LocalDate birthDate = birthDate(
                birth.getText().toString(),
                LocalDate.now(ZoneId.of("Europe/Rome"))
        );
        if (birthDate == null) {
            birth.setError("Inserisci una data valida nel formato gg/mm/aaaa, fino a oggi.");
            birth.requestFocus();
            return true;
        }
        // Read before the request because the success path sets enrolled. Only a first
        // registration sets the step to "setup".
        boolean firstRegistration = !enrolled(activity);
        boolean ordinaryAlarmPosition = consent.isChecked();
        boolean duringAlarm = ordinaryAlarmPosition
                && consent instanceof LocationChoice
                && ((LocationChoice) consent).duringAlarm;
        String lang = L10n.language(activity);
        // Null or anything other than two or three lowercase letters falls back to "it".
        if (lang == null || !lang.matches("[a-z]{2,3}")) {
            lang = "it";
        }
        String correlation = lang;
        // Added just before submitting, so repeat taps during the request are absorbed.
        registering.add(activity);
        Context app = activity.getApplicationContext();
        PortalLink.IO.execute(() -> {
            boolean accepted = false;
            try {
                JSONObject reply = PortalLink.synchronize(
                        app,
                        "register_profile",
                        new JSONObject()
                                .put("p_lang", correlation)
                                .put("p_first_name", givenName)
                                .put("p_last_name", surname)
                                .put("p_birth_date", birthDate.toString())
                );
                boolean profileComplete = reply.optBoolean("profile_complete", false);
                // A reply without profile_complete true counts as failure and leaves the portal
                // preferences untouched.
                if (!profileComplete) throw new IllegalStateException();
                SharedPreferences.Editor edit = state.edit()
                        .putBoolean("enrolled", true)
                        .putBoolean("profileAccepted", true)
                        .putBoolean("gps", ordinaryAlarmPosition)
                        .putBoolean("gpsDuringAlarm", duringAlarm)
                        .putString("lang", correlation);
                if (firstRegistration) edit.putString("onboarding", "setup");
                app.getSharedPreferences("setup", Context.MODE_PRIVATE)
                        .edit()
                        .putString("name", givenName + " " + surname)
                        .apply();
                // commit blocks this worker thread, and its result decides success together with
                // the server reply. The name written just before uses apply and is not part of
                // this result.
                accepted = edit.commit();
            } catch (Exception ignored) {
                accepted = false;
            }
            boolean success = accepted;
            activity.runOnUiThread(() -> {
                registering.remove(activity);
                // registering is cleared first, so a later tap can retry even when a closing or
                // unfocused activity drops the result.
                if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) {
                    return;
                }
                if (success) {
                    ((Host) activity).portalNext();
                } else {
                    Toast.makeText(
                            activity,
                            "Profilo non confermato dal server. Controlla i dati e la connessione, poi riprova.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            });
        });
        return true;
    }

    /**
     * True for any pending step, including "setup" right after a first registration, unless the
     * account is blocked.
     */
    public static boolean needsIntro(Context c) {
        return !step(c).isEmpty() && !PortalLink.accountBlocked(c);
    }

    public static boolean playing(Context c) {
        return "intro".equals(step(c));
    }

    public static boolean shouldStart(Context c) {
        return "activate".equals(step(c)) && !PortalLink.accountBlocked(c);
    }

    public static void markIntro(Context c) {
        PortalLink.prefs(c).edit().putString(
                "onboarding",
                "intro"
        ).apply();
    }

    /**
     * Acts only for a focused Host activity in the "intro" step. A blocked account keeps "intro"
     * and only sees a toast.
     */
    public static void completed(Activity activity) {
        if (!(activity instanceof Host) || !playing(activity) || activity.isFinishing()
                || activity.isDestroyed() || !activity.hasWindowFocus()) {
            return;
        }
        if (PortalLink.accountBlocked(activity)) {
            // A blocked account must not move on to activation.
            Toast.makeText(activity, "Gli allarmi automatici sono sospesi.", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        PortalLink.prefs(activity).edit().putString(
                "onboarding",
                "activate"
        ).apply();
        ((Host) activity).portalActivate();
    }

    /**
     * Clearing the step returns route and needsIntro to the finished state. It does nothing unless
     * the step is "activate" and the account is not blocked.
     */
    public static void startAccepted(Context c) {
        if (shouldStart(c)) {
            PortalLink.prefs(c).edit().remove("onboarding").apply();
        }
    }
}
