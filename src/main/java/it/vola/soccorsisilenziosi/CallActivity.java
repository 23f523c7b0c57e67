/*
 * Shows the in-call screen for calls held by QuietInCallService and carries out answer or end
 * requests that arrive by intent. While resumed, a 400 ms loop calls render, which first uses up
 * any pending requested action once, picks the call to show, and builds a fingerprint string from
 * the call list, audio and keypad state. It rebuilds the whole PhoneCallPanel only when that
 * fingerprint changes; otherwise it just updates the clock text. Callbacks that need a fresh
 * layout clear the fingerprint. Contact names are looked up on one background thread and cached on
 * the main thread, and DTMF tones go through toneCall and toneGeneration.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout root, body;
    private TextView clock;
    /**
     * Telecom id of the call on screen. It is -1 until an intent or saved state provides one, and
     * render replaces it with the newest call's id when it no longer resolves to a call.
     */
    private int selected = -1;
    /**
     * Last render key. An empty string forces the next render to rebuild every view, which is why
     * readIntent, keypad toggles, call switching and finished name lookups reset it.
     */
    private String fingerprint = "";
    /**
     * Action from the latest intent. render reads it once and clears it, so the periodic refresh
     * never replays an ANSWER or END.
     */
    private String requestedAction = "";
    private String requestedToken = "";
    private boolean automaticallyOpened = false;
    private boolean dialpadVisible = false;
    /**
     * Call currently playing a DTMF tone, or null. stopTone stops the tone on the call that
     * started it, even if the screen has switched calls since.
     */
    private Call toneCall;
    /**
     * Incremented by every stopTone. A delayed stop posted after a click runs only if no other
     * stop happened since, so it cannot cut off a tone started later.
     */
    private long toneGeneration;
    /**
     * Language used when the activity was created; onResume recreates the activity when the
     * current language differs.
     */
    private String renderedLanguage;
    /**
     * A single thread, so contact queries run one at a time and off the main thread.
     */
    private final ExecutorService lookup = Executors.newSingleThreadExecutor();
    /**
     * Maps a number to a contact name and is written only on the main thread. An empty value
     * records a finished lookup that found no match.
     */
    private final HashMap<String, String> names = new HashMap<>();
    /**
     * Numbers with a query already queued, so repeated renders do not queue the same lookup again.
     */
    private final HashSet<String> pendingNames = new HashSet<>();

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(L10n.wrap(base)); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        renderedLanguage = L10n.language(this);
        readIntent(getIntent());
        // Saved state is applied after readIntent, so a recreated activity keeps its stored
        // selection, pending action, token and keypad flag over the values in the original intent.
        if (state != null) {
            selected = state.getInt("selected", selected);
            requestedAction = state.getString("pending_action", "");
            requestedToken = state.getString("pending_token", "");
            automaticallyOpened = state.getBoolean("automatic_open", automaticallyOpened);
            dialpadVisible = state.getBoolean("call_keypad", false);
        }
        // Only the empty root is created here; render fills it on the first refresh after
        // onResume.
        root = PhoneUi.root(this, true);
    }

    private void readIntent(Intent intent) {
        automaticallyOpened = intent.getBooleanExtra("automatic_open", false);
        // A missing call_id keeps the current selection. The token stays null when the extra is
        // absent, and render's token comparison then fails.
        selected = intent.getIntExtra("call_id", selected);
        requestedAction = intent.getAction() == null ? "" : intent.getAction();
        requestedToken = intent.getStringExtra("call_token");
        // Clearing the fingerprint makes the next refresh rebuild the screen for the new request.
        fingerprint = "";
    }

    /**
     * setIntent keeps getIntent current. The new action is acted on at the next refresh tick, not
     * here.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); readIntent(intent); }

    private final Runnable refresh = new Runnable() {
        // Reschedules itself every 400 ms until onPause or onDestroy removes it.
        @Override public void run() { render(); handler.postDelayed(this, 400); }
    };

    void openProtectionApp() {
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // On a locked device the app opens only after the user dismisses the keyguard, and only if
        // the activity still exists at that point.
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            keyguard.requestDismissKeyguard(this,
                    new KeyguardManager.KeyguardDismissCallback() {
                        @Override public void onDismissSucceeded() {
                            if (!isDestroyed()) launchProtectionApp();
                        }
                    });
        } else {
            launchProtectionApp();
        }
    }

    private void launchProtectionApp() {
        // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity instance in the
        // task instead of stacking a new one.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void render() {
        QuietInCallService service = QuietInCallService.instance();
        // With no service bound, the call list is empty and the call is null, so render shows the
        // empty screen.
        List<Call> calls = service == null ? Collections.emptyList() : service.callsSnapshot();
        Call call = service == null ? null : service.callWithId(selected);

        if (CallActionPolicy.actionable(requestedAction)) {
            // The action is copied and cleared before it is tried, so neither a mismatch nor an
            // exception makes it run again on the next tick.
            String expiringAction = requestedAction;
            requestedAction = "";
            // Matching needs a resolved call; CallActionPolicy compares the requested id and token
            // with the call's actual id and token.
            boolean matched = call != null && CallActionPolicy.matches(expiringAction, selected,
                    service.idOf(call), service.tokenOf(call), requestedToken);
            if (matched) {
                try {
                    // ANSWER acts only on a ringing call. END rejects a ringing call without a
                    // message and disconnects any other call.
                    if ("ANSWER".equals(expiringAction) && call.getState() == Call.STATE_RINGING) call.answer(VideoProfile.STATE_AUDIO_ONLY);
                    else if ("END".equals(expiringAction)) {
                        if (call.getState() == Call.STATE_RINGING) call.reject(false, null);
                        else call.disconnect();
                    }
                } catch (RuntimeException ignored) { /* La chiamata può essere cambiata tra intent e render. */ }
            }
            // END closes the screen whether or not it matched a call.
            if ("END".equals(expiringAction)) { finish(); return; }
        } else {
            // Any action CallActionPolicy does not accept is dropped.
            requestedAction = "";
        }

        // When the selected id does not resolve, the screen falls back to the last call in the
        // snapshot and adopts its id.
        if (call == null && !calls.isEmpty()) { call = calls.get(calls.size() - 1); selected = service.idOf(call); }
        // When the screen was opened automatically for a quiet call with a matching token, it
        // drops the wake and lock-screen flags and closes, so that call is not displayed.
        if (automaticallyOpened && call != null && service.isQuiet(call)
                && requestedToken != null && requestedToken.equals(service.tokenOf(call))) {
            setTurnScreenOn(false);
            setShowWhenLocked(false);
            finish();
            return;
        }
        String caller = call == null ? "" : callerName(call);
        // The key covers the selection, audio, mute, keypad, caller name, add ability, endpoints
        // and each call's id, quiet flag, state, post-dial sequence and details. The clock text is
        // left out, so elapsed time alone never triggers a rebuild.
        StringBuilder key = new StringBuilder().append(selected).append(service == null ? "" : service.audioDescription())
                .append(service != null && service.microphoneMuted()).append(dialpadVisible).append(caller)
                .append(service != null && service.canAddCall()).append(service != null ? service.ordinaryEndpoints() : "");
        for (Call item : calls) key.append(service.idOf(item)).append(':').append(service.isQuiet(item)).append(':')
                .append(item.getState()).append(':').append(item.getRemainingPostDialSequence()).append(':')
                .append(item.getDetails());
        // The clock is refreshed on every tick, before the fingerprint check can return early.
        if (clock != null && call != null) clock.setText(status(call));
        if (key.toString().equals(fingerprint)) return;
        fingerprint = key.toString();
        // The keypad buttons are about to be replaced, and a removed button can no longer deliver
        // the ACTION_UP that would stop its tone.
        stopTone();
        root.removeAllViews();
        // Cleared so that, if no panel gets built, the next tick does not write to a detached
        // view.
        clock = null;
        if (call == null) {
            // With no call left, the screen stops waking the device and stops showing over the
            // lock screen.
            setTurnScreenOn(false);
            setShowWhenLocked(false);
            LinearLayout emptyScreen = new LinearLayout(this);
            emptyScreen.setOrientation(LinearLayout.VERTICAL);
            emptyScreen.setGravity(Gravity.CENTER);
            emptyScreen.setPadding(PhoneUi.dp(this, 24), PhoneUi.dp(this, 80),
                    PhoneUi.dp(this, 24), PhoneUi.dp(this, 24));
            TextView emptyMessage = PhoneUi.label(this, PhoneUi.text(this, "Nessuna telefonata attiva"), 24, Color.WHITE);
            emptyMessage.setGravity(Gravity.CENTER);
            PhoneUi.add(emptyScreen, emptyMessage, ViewGroup.LayoutParams.WRAP_CONTENT);
            PhoneUi.add(emptyScreen, PhoneUi.button(this, "Telefono", () -> {
                startActivity(new Intent(this, DialerActivity.class));
                finish();
            }), ViewGroup.LayoutParams.WRAP_CONTENT);
            root.addView(emptyScreen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }

        // Final copies captured by the action lambdas below.
        Call current = call;
        QuietInCallService phone = service;
        boolean quiet = service.isQuiet(current);
        boolean incoming = current.getState() == Call.STATE_RINGING;
        // The screen is turned on only for a ringing, non-quiet call. It shows over the lock
        // screen for any non-quiet call that is not disconnected.
        setTurnScreenOn(incoming && !quiet);
        setShowWhenLocked(!quiet && current.getState() != Call.STATE_DISCONNECTED);
        Call.Details details = current.getDetails();
        android.telecom.CallAudioState audio = service.getCallAudioState();
        PhoneCallPanel.Model model = new PhoneCallPanel.Model();
        model.name = caller;
        model.number = QuietInCallService.displayNumber(this, current);
        model.state = status(current);
        model.incoming = incoming;
        model.quiet = quiet;
        model.ended = current.getState() == Call.STATE_DISCONNECTED
                || current.getState() == Call.STATE_DISCONNECTING;
        model.muted = service.microphoneMuted();
        model.speaker = audio != null && audio.getRoute() == CallAudioState.ROUTE_SPEAKER;
        model.hold = current.getState() == Call.STATE_HOLDING;
        model.canHold = details != null && details.can(Call.Details.CAPABILITY_HOLD);
        model.canAdd = service.canAddCall();
        // Audio output choice is offered when legacy audio state exists, or on API 34 and later
        // when ordinary endpoints are reported.
        model.canAudio = audio != null || (Build.VERSION.SDK_INT >= 34 && !service.ordinaryEndpoints().isEmpty());
        model.canMerge = (details != null && details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE))
                || !current.getConferenceableCalls().isEmpty();
        model.keypad = dialpadVisible;
        // Call controls are hidden while an alarm call is being managed.
        model.controls = !QuietInCallService.managesAlarmCall();

        PhoneCallPanel panel = new PhoneCallPanel(this, root, model, new PhoneCallPanel.Actions() {
            // Actions check the call state again at tap time because the panel can be up to one
            // refresh old; safe turns any RuntimeException into a toast.
            @Override public void answer() { safe(() -> { if (current.getState()==Call.STATE_RINGING) current.answer(VideoProfile.STATE_AUDIO_ONLY); }); }
            @Override public void end() { safe(() -> { if(current.getState()==Call.STATE_RINGING) current.reject(false,null); else current.disconnect(); }); }
            @Override public void mute() { safe(phone::userToggleMute); }
            @Override public void speaker() { safe(() -> {
                android.telecom.CallAudioState state = phone.getCallAudioState();
                phone.userSpeaker(state == null || state.getRoute() != CallAudioState.ROUTE_SPEAKER);
            }); }
            // The keypad toggle rebuilds at once instead of waiting for the next tick.
            @Override public void keypad() { dialpadVisible = !dialpadVisible; fingerprint = ""; render(); }
            @Override public void audio() { showAudio(phone); }
            @Override public void openApp() { openProtectionApp(); }
            // Add checks again whether a call can be added and whether an alarm call is active,
            // because the model may be stale.
            @Override public void add() { if (phone.canAddCall() && !QuietInCallService.managesAlarmCall()) startActivity(new Intent(CallActivity.this, DialerActivity.class).setAction(Intent.ACTION_DIAL)); }
            @Override public void hold() {
                if (QuietInCallService.managesAlarmCall()) return;
                safe(() -> {
                    Call.Details states = current.getDetails();
                    if (states == null || !states.can(Call.Details.CAPABILITY_HOLD)) return;
                    if (current.getState() == Call.STATE_HOLDING) current.unhold(); else current.hold();
                });
            }
            @Override public void merge() {
                if (QuietInCallService.managesAlarmCall()) return;
                safe(() -> {
                    Call.Details states = current.getDetails();
                    if (states != null && states.can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) {
                        // A native conference merge is preferred; otherwise the call joins the
                        // first conferenceable call.
                        current.mergeConference();
                    } else if (!current.getConferenceableCalls().isEmpty()) {
                        current.conference(current.getConferenceableCalls().get(0));
                    }
                });
            }
            @Override public void close() { finish(); }
        });
        // label, button and dtmf all append to body, so they can only run after the panel has
        // supplied it.
        body = panel.extras;
        clock = panel.state;

        // Each other call gets a button that selects it and forces a rebuild.
        for (Call item : calls) if (item != current) button(QuietInCallService.displayNumber(this, item) + " · " +
                L10n.text(this, QuietInCallService.stateLabel(item.getState())), () -> {
            selected = phone.idOf(item);
            fingerprint = "";
            render();
        });
        // A call waiting for a SIM choice gets account buttons.
        if (current.getState() == Call.STATE_SELECT_PHONE_ACCOUNT) showAccounts(current);
        if (!quiet && QuietInCallService.managesAlarmCall()) label(PhoneUi.text(this, "È presente anche una chiamata di allarme: microfono e uscita audio restano gestiti per l’allarme. Puoi regolare il volume con i tasti del telefono."));
        String post = current.getRemainingPostDialSequence();
        if (post != null && !post.isEmpty()) {
            label(PhoneUi.text(this, "Sequenza in attesa: ") + post);
            // postDialContinue(true) sends the remaining sequence and false cancels it.
            button(PhoneUi.text(this, "Invia sequenza"), () -> current.postDialContinue(true));
            button(PhoneUi.text(this, "Annulla sequenza"), () -> current.postDialContinue(false));
        }
        // The keypad is built only for an active call that is not quiet.
        if (dialpadVisible && !quiet && current.getState() == Call.STATE_ACTIVE) dtmf(current);
    }

    private void showAudio(QuietInCallService phone) {
        if (QuietInCallService.managesAlarmCall()) return;
        // On API 34 and later, named call endpoints are listed when there are any. Otherwise the
        // legacy route mask is used, and a null audio state means no dialog is shown.
        if (Build.VERSION.SDK_INT >= 34 && !phone.ordinaryEndpoints().isEmpty()) {
            List<CallEndpoint> endpoints = phone.ordinaryEndpoints();
            List<String> labels = new ArrayList<>();
            // Stays -1 when the current endpoint is not in the list, so the dialog opens with
            // nothing pre-checked.
            int checked = -1;
            for (int i = 0; i < endpoints.size(); i++) {
                CallEndpoint endpoint = endpoints.get(i);
                labels.add(String.valueOf(endpoint.getEndpointName()));
                if (endpoint.equals(phone.getCurrentCallEndpoint())) {
                    checked = i;
                }
            }
            new AlertDialog.Builder(this)
                    .setTitle(PhoneUi.text(this, "Uscita audio"))
                    .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
                        safe(() -> phone.userEndpoint(endpoints.get(which), success -> {
                            // A failed endpoint switch is reported only while the activity still
                            // exists.
                            if (!success && !isDestroyed()) Toast.makeText(this, PhoneUi.text(this,
                                    "Controllo chiamata non disponibile: riprova."), Toast.LENGTH_SHORT).show();
                        }));
                        dialog.dismiss();
                    })
                    .setNegativeButton(PhoneUi.text(this, "Annulla"), null)
                    .show();
            return;
        }
        CallAudioState state = phone.getCallAudioState();
        if (state == null) return;
        List<Integer> routes = PhoneAudioRoutes.available(state.getSupportedRouteMask());
        List<String> labels = new ArrayList<>();
        int checked = -1;
        for (int i = 0; i < routes.size(); i++) {
            int route = routes.get(i);
            labels.add(PhoneUi.text(this, PhoneAudioRoutes.label(route)));
            if (state.getRoute() == route) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(PhoneUi.text(this, "Uscita audio"))
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
                    safe(() -> phone.userAudioRoute(routes.get(which)));
                    dialog.dismiss();
                })
                .setNegativeButton(PhoneUi.text(this, "Annulla"), null)
                .show();
    }

    /**
     * For an active call with a connect time, the elapsed seconds are shown; 125000 ms becomes 125
     * s and formats as 2:05. Math.max turns a negative difference, when the device clock is
     * behind, into 0:00.
     */
    private String status(Call call) {
        Call.Details details = call.getDetails();
        if (call.getState() == Call.STATE_ACTIVE && details != null && details.getConnectTimeMillis() > 0) {
            return DateUtils.formatElapsedTime(Math.max(0, (System.currentTimeMillis() - details.getConnectTimeMillis()) / 1000));
        }
        // Every other case shows the localized state label.
        return L10n.text(this, QuietInCallService.stateLabel(call.getState()));
    }

    /**
     * Returns an empty name when the number is not allowed to be presented, and prefers a
     * non-blank display name from the network. Otherwise it uses the cache or queues a contacts
     * lookup and returns empty for now; the posted result clears the fingerprint, so a later tick
     * shows the name.
     */
    private String callerName(Call call) {
        Call.Details details = call.getDetails();
        if (details == null || details.getHandlePresentation() != TelecomManager.PRESENTATION_ALLOWED) return "";
        String provided = details.getCallerDisplayNamePresentation() == TelecomManager.PRESENTATION_ALLOWED
                ? details.getCallerDisplayName() : null;
        if (provided != null && !provided.trim().isEmpty()) return provided;
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Without contacts permission the cache is emptied, so names stop showing once the
            // permission is revoked.
            names.clear();
            return "";
        }
        String number = details.getHandle() == null ? "" : details.getHandle().getSchemeSpecificPart();
        if (!PhoneEntry.valid(number)) return "";
        if (names.containsKey(number)) return names.get(number);
        // add returns false when the number is already pending, so only one query runs per number.
        if (pendingNames.add(number)) {
            lookup.execute(() -> {
                String found = "";
                try (Cursor cursor = getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                        new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) found = cursor.getString(0);
                } catch (RuntimeException ignored) { }
                String result = found == null ? "" : found;
                handler.post(() -> {
                    pendingNames.remove(number);
                    // Permission is checked again after the query because it may have been revoked
                    // meanwhile; in that case the result is dropped.
                    if (isDestroyed() || checkSelfPermission(Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) return;
                    names.put(number, result);
                    fingerprint = "";
                });
            });
        }
        return "";
    }

    private void showAccounts(Call call) {
        List<PhoneAccountHandle> accounts = new ArrayList<>();
        try {
            // Accounts suggested in the call's intent extras come first.
            Bundle extras = call.getDetails().getIntentExtras();
            if (extras != null) {
                ArrayList<PhoneAccountHandle> suggested = extras.getParcelableArrayList(
                        "selectPhoneAccountAccounts");
                if (suggested != null) accounts.addAll(suggested);
            }
        } catch (RuntimeException ignored) {
            // Se il sistema non fornisce la lista, usa come ripiego quella
            // pubblica di Telecom.
        }
        TelecomManager telecom = getSystemService(TelecomManager.class);
        // Falls back to call-capable accounts, but only with READ_PHONE_STATE.
        if (accounts.isEmpty()) {
            try {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    accounts.addAll(telecom.getCallCapablePhoneAccounts());
                }
            } catch (SecurityException ignored) { }
        }
        label(PhoneUi.text(this, "Scegli la SIM per questa telefonata"));
        int slot = 0;
        for (PhoneAccountHandle account : accounts) {
            // The default label numbers accounts in list order, such as SIM 1 and SIM 2. It is
            // replaced by the account's own label when phone numbers can be read, which always
            // holds below API 31.
            String label = PhoneUi.text(this, "SIM ") + (++slot);
            try {
                boolean canRead = Build.VERSION.SDK_INT < 31
                        || checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                        == PackageManager.PERMISSION_GRANTED;
                if (canRead) {
                    PhoneAccount details = telecom.getPhoneAccount(account);
                    if (details != null) label = String.valueOf(details.getLabel());
                }
            } catch (SecurityException ignored) { }
            // Passing false selects this account for the call only, without making it the default.
            button(label, () -> call.phoneAccountSelected(account, false));
        }
        if (accounts.isEmpty()) label(PhoneUi.text(this,
                "Nessuna SIM disponibile: verifica le impostazioni del telefono."));
    }

    private void dtmf(Call call) {
        String[] keys = { "123", "456", "789", "*0#" };
        for (String line : keys) {
            LinearLayout row = PhoneUi.row(this);
            // Forced left-to-right so the 1-2-3 layout is not mirrored in right-to-left languages.
            row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            for (char keyCode : line.toCharArray()) {
                Button key = PhoneUi.button(this, String.valueOf(keyCode), () -> {});
                key.setTextSize(24);
                // A one-element array so both listeners can share a mutable flag.
                final boolean[] handledByTouch = { false };
                // A click without touch events plays a 150 ms tone. The click that follows a touch
                // release is skipped through the flag, because the touch already played it.
                key.setOnClickListener(v -> {
                    if (handledByTouch[0]) return; // Il rilascio del tocco ha già suonato il tono.
                    startTone(call, keyCode);
                    long generation = toneGeneration;
                    // The captured generation makes this delayed stop do nothing if any stopTone
                    // ran in the meantime.
                    handler.postDelayed(() -> { if (toneGeneration == generation) stopTone(); }, 150L);
                });
                // Il tono suona finché il tasto resta premuto.
                key.setOnTouchListener((view, event) -> {
                    // Returning true consumes the events, so the button's own click comes only
                    // from the performClick call below.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) { startTone(call, keyCode); return true; }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        stopTone();
                        handledByTouch[0] = true;
                        view.performClick();
                        handledByTouch[0] = false;
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) { stopTone(); return true; }
                    return false;
                });
                LinearLayout.LayoutParams pad = new LinearLayout.LayoutParams(
                        0, PhoneUi.dp(this, 58), 1);
                pad.setMargins(4, 4, 4, 4);
                row.addView(key, pad);
            }
            PhoneUi.add(body, row, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Turns a RuntimeException from a call operation, such as a call that has already closed, into
     * a short toast.
     */
    private void safe(Runnable action) {
        try { action.run(); }
        catch (RuntimeException ignored) {
            Toast.makeText(this, PhoneUi.text(this, "Controllo chiamata non disponibile: riprova."),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void startTone(Call call, char key) {
        // Stops any previous tone first. toneCall is set only when playDtmfTone does not throw.
        stopTone();
        try { call.playDtmfTone(key); toneCall = call; } catch (RuntimeException ignored) { /* Call chiusa. */ }
    }

    private void stopTone() {
        // Bumping the generation invalidates delayed stops that are still queued.
        toneGeneration++;
        Call call = toneCall;
        toneCall = null;
        if (call != null) try { call.stopDtmfTone(); } catch (RuntimeException ignored) { /* Call già chiusa. */ }
    }

    private void label(String value) {
        TextView view = PhoneUi.label(this, value, 15, 0xffb8c5d7);
        view.setPadding(0, PhoneUi.dp(this, 10), 0, PhoneUi.dp(this, 10));
        PhoneUi.add(body, view, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Every extra button runs its action through safe.
     */
    private void button(String text, Runnable action) { PhoneUi.add(body, PhoneUi.button(this, text, () -> safe(action)), ViewGroup.LayoutParams.WRAP_CONTENT); }

    @Override protected void onResume() {
        super.onResume();
        // After a language change the activity is recreated and the refresh loop is not started.
        if (!L10n.language(this).equals(renderedLanguage)) {
            recreate();
            return;
        }
        handler.post(refresh);
    }
    /**
     * Pausing ends both the refresh loop and any tone still sounding.
     */
    @Override protected void onPause() { handler.removeCallbacks(refresh); stopTone(); super.onPause(); }
    /**
     * shutdownNow interrupts queued lookups, and removing every handler message drops posted name
     * results and delayed tone stops.
     */
    @Override protected void onDestroy() { lookup.shutdownNow(); handler.removeCallbacksAndMessages(null); super.onDestroy(); }
    @Override protected void onSaveInstanceState(Bundle state) {
        // These keys are read back in onCreate.
        state.putInt("selected", selected);
        state.putString("pending_action", requestedAction);
        state.putString("pending_token", requestedToken);
        state.putBoolean("automatic_open", automaticallyOpened);
        state.putBoolean("call_keypad", dialpadVisible);
        super.onSaveInstanceState(state);
    }
}
