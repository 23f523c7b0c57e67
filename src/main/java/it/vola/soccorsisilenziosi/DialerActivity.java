/*
 * Runs a phone dialer screen built entirely in code, with three tabs: call history, contacts and a
 * keypad. render builds a fixed frame once: a title bar, a content area and a bottom nav bar.
 * showTab empties the content area and nav bar and refills them with either the dialpad or a
 * searchable directory. Directory rows are read on a single-thread executor through PhoneData.read
 * and posted back to the main thread, where they are dropped if the load generation, the tab or
 * the active flag no longer match. Actions that need a runtime permission store their argument in
 * pending fields, request the permission, and resume in onRequestPermissionsResult; those fields
 * survive recreation through the saved-instance bundle.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialerActivity extends Activity {
    private LinearLayout root;
    private LinearLayout content;
    private LinearLayout nav;
    private int tab = 0; // recent, contacts, keypad
    private EditText number;
    private EditText search;
    private ListView list;
    /**
     * True only between onResume and onPause; posted results and refreshes check it so nothing is
     * drawn or reloaded while the screen is in the background.
     */
    private boolean active;
    /**
     * Bumped by showTab, onPause and every loadRows call; a background read applies its rows only
     * if the value it captured still equals this, so a slower, older load can never overwrite a
     * newer one.
     */
    private int loadGeneration = 0;
    /**
     * Keypad text held while the number field does not exist, for example on the other tabs or
     * across recreation; rememberDigits refreshes it from the field.
     */
    private String digits = "";
    private String query = "";
    /**
     * State of the second filter chip: favourites on the contacts tab, missed calls on the history
     * tab.
     */
    private boolean filtered;
    /**
     * Contact waiting for WRITE_CONTACTS before its favourite flag changes; 0 means nothing is
     * pending.
     */
    private long pendingFavoriteId;
    private boolean pendingFavoriteValue;
    /**
     * Call-log row waiting for WRITE_CALL_LOG before deletion; 0 means nothing is pending.
     */
    private long pendingDeleteId;
    /**
     * Normalized number waiting for CALL_PHONE, or the literal marker "voicemail:" for a voicemail
     * call; empty means no call is waiting.
     */
    private String pendingCall = "";
    /**
     * Language the views were built in; onResume recreates the activity when L10n.language reports
     * a different one.
     */
    private String renderedLanguage;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so reads, favourite changes and deletions run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Debounced search: the search watcher reposts this, and showTab and onPause cancel it.
     */
    private final Runnable delayedSearch = this::loadRows;

    @Override
    protected void attachBaseContext(Context base) {
        // Passes the base context through L10n.wrap before the activity uses it, so its resources
        // follow the language that renderedLanguage is later checked against.
        super.attachBaseContext(L10n.wrap(base));
    }

    /**
     * Converts density-independent pixels to pixels for all the layout sizes below.
     */
    private int dp(float value) {
        return PhoneUi.dp(this, value);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        renderedLanguage = L10n.language(this);
        // Restoring after recreation takes the tab, the keypad text, the search state and every
        // pending action from the bundle written by onSaveInstanceState.
        if (saved != null) {
            tab = saved.getInt("phone_tab", 0);
            digits = saved.getString("dialedNumber", "");
            query = saved.getString("query", "");
            pendingCall = saved.getString("pendingCall", "");
            filtered = saved.getBoolean("filter", false);
            pendingFavoriteId = saved.getLong("favorite_id", 0L);
            pendingFavoriteValue = saved.getBoolean("favorite_value", false);
            pendingDeleteId = saved.getLong("delete_id", 0L);
        } else {
            // On a fresh start, the keypad preference wins. Otherwise history opens when the
            // dialer role is held, because loadRows only shows the call log with that role, and
            // contacts opens if not. readNumber may then still switch to the keypad.
            final boolean openKeypad = Prefs.get(this).getBoolean(
                    "phoneOpenKeypad", false);
            tab = openKeypad ? 2 : PhoneRole.held(this) ? 0 : 1;
            readNumber(getIntent());
        }
        render();
    }

    private void render() {
        // Called once per activity instance; content and nav are kept as fields so showTab can
        // refill them without rebuilding the title bar.
        root = PhoneUi.root(this, false);

        final LinearLayout top = PhoneUi.row(this);
        top.setPadding(dp(20), dp(12), dp(12), dp(8));
        final TextView title = PhoneUi.label(this, PhoneUi.text(this,
                "Telefono"), 30);
        title.setTypeface(null, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final android.widget.ImageButton settings = PhoneUi.icon(this, "more",
                "Altre opzioni",
                PhoneUi.ink(this), 0, 28, this::menu);
        top.addView(settings, new LinearLayout.LayoutParams(
                dp(60), dp(60)));
        PhoneUi.add(root, top, LinearLayout.LayoutParams.WRAP_CONTENT);

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets the content area fill all the space between the title bar
        // and the nav bar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        nav = PhoneUi.row(this);
        nav.setPadding(dp(6), dp(5), dp(6), dp(8));
        PhoneUi.add(root, nav, LinearLayout.LayoutParams.WRAP_CONTENT);
        showTab(tab, false);
    }

    private void menu() {
        // Captures the current keypad text first, so "new contact" below is prefilled with what is
        // typed now.
        rememberDigits();
        final List<String> labels = new ArrayList<>();
        // Labels and actions are parallel lists: the item picked at index i runs actions.get(i),
        // so each label added must be matched by exactly one action.
        final List<Runnable> actions = new ArrayList<>();
        labels.add(PhoneUi.text(this, "H24-24"));
        actions.add(() -> startActivity(new Intent(this, MainActivity.class)));
        final QuietInCallService service = QuietInCallService.instance();
        // The in-call entry is offered only when the service instance exists and reports at least
        // one call.
        if (service != null && !service.callsSnapshot().isEmpty()) {
            labels.add(PhoneUi.text(this, "Telefonate in corso"));
            actions.add(() -> startActivity(new Intent(this,
                    CallActivity.class)));
        }
        if (!PhoneRole.held(this)) {
            labels.add(PhoneUi.text(this, "App Telefono predefinita"));
            actions.add(this::choosePhoneRole);
        }
        labels.add(PhoneUi.text(this, "Nuovo contatto"));
        actions.add(() -> saveContact(digits));
        labels.add(PhoneUi.text(this, "Selezione rapida"));
        actions.add(this::speedDialMenu);
        // The label shows a check mark while the keypad-on-start preference is set, and the action
        // stores the inverse of the value read here.
        final boolean startup = Prefs.get(this).getBoolean("phoneOpenKeypad", false);
        labels.add(startup
                ? "Apri all\u2019avvio: Tastiera \u2713"
                : "Apri all\u2019avvio: Tastiera");
        actions.add(() -> Prefs.get(this).edit()
                .putBoolean("phoneOpenKeypad", !startup).apply());
        labels.add(PhoneUi.text(this, "Segreteria telefonica"));
        actions.add(this::voicemail);
        labels.add(PhoneUi.text(this, "Impostazioni chiamate e SIM"));
        actions.add(() -> openExternal(new Intent(
                TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS)));
        if (PhoneRole.held(this)) {
            labels.add(PhoneUi.text(this, "Numeri bloccati"));
            // Any runtime failure while building or launching the blocked-numbers screen ends in
            // the generic unavailable toast.
            actions.add(() -> {
                try {
                    openExternal(getSystemService(TelecomManager.class)
                            .createManageBlockedNumbersIntent());
                } catch (RuntimeException ignored) {
                    unavailable();
                }
            });
        }
        // Pause and wait characters are offered only on the keypad, because insert does nothing
        // while the number field is null.
        if (tab == 2) {
            labels.add(PhoneUi.text(this, "Pausa (,)"));
            actions.add(() -> insert(","));
            labels.add(PhoneUi.text(this, "Attesa (;)"));
            actions.add(() -> insert(";"));
        }
        labels.add(PhoneUi.text(this, "Permessi del telefono"));
        actions.add(this::openPermissions);
        // The dialog title is passed in as a fixed literal, not through PhoneUi.text like the item
        // labels.
        new AlertDialog.Builder(this)
                .setTitle("Telefono H24-24")
                .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
                .show();
    }

    private void rememberDigits() {
        // No-op when no keypad is shown, so digits keeps its last value.
        if (number != null) digits = number.getText().toString();
    }

    private void showTab(int selected, boolean userChoice) {
        // Must run before number is set to null; otherwise the text typed on the keypad would be
        // lost when switching tabs.
        rememberDigits();
        tab = selected;
        number = null;
        search = null;
        list = null;
        // Invalidates any load still in flight and cancels a pending debounced search, so results
        // for the old tab cannot land in the new one.
        loadGeneration++;
        main.removeCallbacks(delayedSearch);
        content.removeAllViews();
        nav.removeAllViews();
        // A tab tapped by the user starts with an empty search and no filter; internal rebuilds
        // such as a filter chip pass false to keep the query.
        if (userChoice) {
            query = "";
            filtered = false;
        }
        final String[] names = {"Registro", "Rubrica", "Tastiera"};
        final String[] icons = {"history", "person", "keypad"};
        // Display order of the buttons: the keypad first, then history, then contacts. The item
        // value is still the tab index used for names, icons and the tap action.
        final int[] order = {2, 0, 1};
        for (int idx = 0; idx < 3; idx++) {
            final int item = order[idx];
            final Button b = PhoneUi.button(this, names[item], () -> showTab(item, true));
            b.setTextSize(16);
            b.setPadding(dp(4), dp(8), dp(4), dp(8));
            b.setTextColor(item == tab ? PhoneUi.ink(this) : PhoneUi.muted(this));
            b.setBackground(PhoneUi.touch(this, PhoneUi.bg(this), 22));
            b.setCompoundDrawablesWithIntrinsicBounds(null,
                    new PhoneUi.Icon(icons[item], item == tab
                            ? PhoneUi.ink(this) : PhoneUi.muted(this), dp(28)), null, null);
            b.setCompoundDrawablePadding(dp(4));
            b.setSelected(item == tab);
            nav.addView(b, new LinearLayout.LayoutParams(0, dp(88), 1));
        }
        // Tab 2 is the keypad; 0 and 1 share the directory layout and differ only in the data
        // loaded.
        if (tab == 2) dialpad();
        else directory();
    }

    private void directory() {
        final LinearLayout searchRow = PhoneUi.row(this);
        searchRow.setPadding(dp(16), dp(6), dp(16), dp(10));
        // The search field is rebuilt on every showTab call; setText below restores the saved
        // query.
        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(19);
        search.setTextColor(PhoneUi.ink(this));
        search.setHintTextColor(PhoneUi.muted(this));
        search.setHint(PhoneUi.text(this, tab == 1
                ? "Cerca nome o numero" : "Cerca nelle chiamate"));
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setPadding(dp(18), 0, dp(12), 0);
        search.setBackground(PhoneUi.touch(this, PhoneUi.surface(this), 28));
        search.setCompoundDrawablesWithIntrinsicBounds(new PhoneUi.Icon(
                "search", PhoneUi.muted(this), dp(20)), null, null, null);
        search.setCompoundDrawablePadding(dp(12));
        // Runs before the watcher is attached, so restoring the query does not start an extra
        // debounced search; loadRows at the end performs the first load.
        search.setText(query);
        search.setContentDescription(PhoneUi.text(this, "Cerca nome o numero"));
        searchRow.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62)));
        PhoneUi.add(content, searchRow, LinearLayout.LayoutParams.WRAP_CONTENT);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Each keystroke cancels the pending search and schedules a new one 250 ms later, so
            // typing several characters quickly triggers one load after the last one.
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                query = s.toString();
                main.removeCallbacks(delayedSearch);
                main.postDelayed(delayedSearch, 250);
            }
            public void afterTextChanged(Editable s) {}
        });

        final LinearLayout filters = PhoneUi.row(this);
        filters.setPadding(dp(16), 0, dp(16), dp(8));
        for (int idx = 0; idx < 2; idx++) {
            // Chip 0 sets the filter off and chip 1 sets it on; the chip matching the current
            // state is drawn selected and blue.
            final boolean value = idx == 1;
            final String label = idx == 0 ? "Tutte"
                    : tab == 1 ? "Preferiti"
                    : "Chiamate perse";
            // Changing the filter rebuilds the whole tab with userChoice false, which keeps the
            // query and reloads through directory.
            final Button b = PhoneUi.button(this, label, () -> {
                filtered = value;
                showTab(tab, false);
            });
            b.setTextSize(15);
            b.setSelected(filtered == value);
            b.setTextColor(filtered == value ? PhoneUi.BLUE : PhoneUi.muted(this));
            b.setBackground(PhoneUi.touch(this,
                    filtered == value ? PhoneUi.surface(this) : Color.TRANSPARENT, 22));
            filters.addView(b, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        PhoneUi.add(content, filters, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (tab == 1) {
            final Button add = PhoneUi.button(this, "Nuovo contatto", () -> saveContact(""));
            add.setCompoundDrawablesWithIntrinsicBounds(new PhoneUi.Icon(
                    "plus", PhoneUi.BLUE, dp(22)), null, null, null);
            PhoneUi.add(content, add, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        final LinearLayout area = new LinearLayout(this);
        area.setOrientation(LinearLayout.VERTICAL);
        // loadRows finds this container by tag; both the notices and the list are placed inside
        // it.
        area.setTag("directory_area");
        content.addView(area, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        loadRows();
    }

    private void loadRows() {
        // The keypad has no list, and a finishing activity should not start new work.
        if (tab == 2 || isFinishing()) return;
        // The tab, query and filter are captured now because the fields may change before the
        // background read finishes.
        final int generation = ++loadGeneration;
        final int requestedTab = tab;
        final String requestedQuery = query;
        final boolean requestedFilter = filtered;
        final LinearLayout area = content.findViewWithTag("directory_area");
        // Null when the directory layout is not currently built, for example during a debounced
        // search fired after a rebuild.
        if (area == null) return;
        area.removeAllViews();
        // History is only offered while the dialer role is held; without it a notice with a role
        // button replaces the list.
        if (tab == 0 && !PhoneRole.held(this)) {
            notice(area, "Recenti",
                    "Per vedere il registro chiamate, scegli H24-24 come app Telefono.",
                    "Scegli app Telefono",
                    this::choosePhoneRole);
            return;
        }
        // Contacts need READ_CONTACTS and history needs READ_CALL_LOG; when it is missing, a
        // notice whose button requests it is shown instead.
        final String permission = tab == 1 ? Manifest.permission.READ_CONTACTS
                : Manifest.permission.READ_CALL_LOG;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            notice(area, tab == 1 ? "I tuoi contatti" : "Le tue chiamate",
                    tab == 1
                            ? "Consenti l\u2019accesso alla rubrica per cercare e chiamare i contatti del telefono."
                            : "Consenti l\u2019accesso al registro per vedere le chiamate recenti.",
                    "Consenti accesso",
                    () -> requestDirectoryPermission(permission));
            return;
        }
        final TextView loading = PhoneUi.label(this,
                PhoneUi.text(this, "Caricamento\u2026"), 16);
        loading.setGravity(Gravity.CENTER);
        area.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(100)));
        worker.execute(() -> {
            // The application context is passed, not the activity, because the read runs on the
            // worker thread.
            final PhoneData.Result result = PhoneData.read(
                    getApplicationContext(), requestedTab == 1,
                            requestedQuery, requestedFilter);
            main.post(() -> {
                // Stale results are dropped: the activity paused, another load started, the tab
                // changed, or the activity is going away.
                if (!active || generation != loadGeneration || tab != requestedTab
                        || isFinishing() || isDestroyed()) return;
                // The permission or role may have been withdrawn while the read ran; calling
                // loadRows again then draws the matching notice instead of the rows.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        || (requestedTab == 0 && !PhoneRole.held(this))) {
                    loadRows();
                    return;
                }
                area.removeAllViews();
                // A non-empty error from PhoneData becomes a notice that links to the app's
                // settings.
                if (!result.error.isEmpty()) {
                    notice(area, "Accesso non disponibile",
                            result.error, "Impostazioni",
                            this::openPermissions);
                    return;
                }
                if (result.rows.isEmpty()) {
                    // The title depends on whether a query was typed: "no results" for a search,
                    // otherwise a tab-specific empty message, with no body and no button.
                    notice(area, requestedQuery.isEmpty() ? (requestedTab == 1
                                    ? "Nessun contatto con numero"
                                    : "Nessuna chiamata recente")
                                    : "Nessun risultato",
                            "", "", null);
                    return;
                }
                list = new ListView(this);
                list.setDivider(null);
                list.setClipToPadding(false);
                list.setPadding(dp(8), 0, dp(8), dp(10));
                list.setAdapter(new Rows(result.rows, requestedTab == 1));
                // Position i indexes result.rows directly because the list has no header views.
                list.setOnItemClickListener((p, v, i, id) -> select(result.rows.get(i)));
                area.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                // When PhoneData marks the result as limited, a small note is added under the
                // list; its text differs for contacts and history.
                if (result.limited) {
                    final TextView limit = PhoneUi.label(this, PhoneUi.text(this,
                            requestedTab == 1
                            ? "Mostrati 1000 numeri. Usa la ricerca per restringere l\u2019elenco."
                            : "Ultime 200 chiamate"),
                            12, PhoneUi.muted(this));
                    limit.setPadding(dp(16), dp(6), dp(16), dp(6));
                    PhoneUi.add(area, limit, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            });
        });
    }

    private void requestDirectoryPermission(String permission) {
        // Asking for the call log without the dialer role goes to the role chooser instead, since
        // the history tab needs the role anyway.
        if (Manifest.permission.READ_CALL_LOG.equals(permission)
                && !PhoneRole.held(this)) {
            choosePhoneRole();
            return;
        }
        // Request code 60 is handled at the end of onRequestPermissionsResult, which reloads the
        // directory.
        requestPermissions(new String[] {permission}, 60);
    }

    private void choosePhoneRole() {
        final RoleManager roles = getSystemService(RoleManager.class);
        // Without a RoleManager, or when the dialer role does not exist on the device, the system
        // default-apps settings are opened instead.
        if (roles == null || !roles.isRoleAvailable(RoleManager.ROLE_DIALER)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
            return;
        }
        // The role is already held, so only the directory needs to be reloaded.
        if (roles.isRoleHeld(RoleManager.ROLE_DIALER)) {
            loadRows();
            return;
        }
        // The role request runs only after the user confirms; its result returns with code 61 to
        // onActivityResult.
        new AlertDialog.Builder(this)
                .setTitle(PhoneUi.text(this, "App Telefono predefinita"))
                .setMessage(PhoneUi.text(this,
                        "H24-24 gestir\u00e0 anche le chiamate normali. Puoi tornare all\u2019app precedente dalle impostazioni Android."))
                .setPositiveButton(PhoneUi.text(this, "Continua"),
                        (d, w) -> startActivityForResult(roles.createRequestRoleIntent(
                                RoleManager.ROLE_DIALER), 61))
                .setNegativeButton(PhoneUi.text(this, "Annulla"), null)
                .show();
    }

    /**
     * Opens the system details page for this package, where the user can grant permissions by
     * hand.
     */
    private void openPermissions() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    /**
     * Draws a centred card; an empty message skips the body text and a null action skips the
     * button.
     */
    private void notice(LinearLayout area, String title, String message,
            String action, Runnable run) {
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(28), dp(36), dp(28), dp(20));
        final TextView heading = PhoneUi.label(this, PhoneUi.text(this, title), 22);
        heading.setGravity(Gravity.CENTER);
        PhoneUi.add(card, heading, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!message.isEmpty()) {
            final TextView body = PhoneUi.label(this, PhoneUi.text(this, message), 16,
                    PhoneUi.muted(this));
            body.setGravity(Gravity.CENTER);
            body.setPadding(0, dp(14), 0, dp(20));
            PhoneUi.add(card, body, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        if (run != null) {
            PhoneUi.add(card, PhoneUi.button(this, action, run),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        PhoneUi.add(area, card, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private String callType(int type) {
        // Outgoing, missed, rejected and blocked have their own labels; any other type, incoming
        // included, falls back to the incoming label.
        return PhoneUi.text(this, type == CallLog.Calls.OUTGOING_TYPE ? "In uscita"
                : type == CallLog.Calls.MISSED_TYPE ? "Persa"
                        : type == CallLog.Calls.REJECTED_TYPE ? "Rifiutata"
                                : type == CallLog.Calls.BLOCKED_TYPE ? "Bloccata"
                                        : "In arrivo");
    }

    /**
     * Builds the action list for a tapped row, with the same parallel labels and actions as menu;
     * the call, SMS and copy actions appear only when the entry can be called.
     */
    private void select(PhoneEntry entry) {
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        if (entry.canCall()) {
            labels.add(PhoneUi.text(this, "Chiama"));
            actions.add(() -> placeUserCall(entry.number));
            labels.add(PhoneUi.text(this, "SMS"));
            actions.add(() -> openExternal(new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("smsto", PhoneEntry.dialable(entry.number), null))));
            labels.add(PhoneUi.text(this, "Copia numero"));
            actions.add(() -> {
                getSystemService(ClipboardManager.class).setPrimaryClip(
                        ClipData.newPlainText(PhoneUi.text(this,
                                "Telefono"), entry.number));
                Toast.makeText(this, PhoneUi.text(this, "Numero copiato"),
                        Toast.LENGTH_SHORT).show();
            });
            // A positive contactId means the row is linked to a contact, so view, edit and
            // favourite are offered; otherwise only saving as a new contact is offered.
            if (entry.contactId > 0) {
                final Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, entry.contactId);
                labels.add(PhoneUi.text(this, "Apri contatto"));
                actions.add(() -> openExternal(new Intent(Intent.ACTION_VIEW, uri)));
                labels.add(PhoneUi.text(this, "Modifica"));
                actions.add(() -> openExternal(new Intent(Intent.ACTION_EDIT, uri)
                        .putExtra("finishActivityOnSaveCompleted", true)));
                labels.add(PhoneUi.text(this, entry.favorite
                        ? "Rimuovi dai preferiti" : "Aggiungi ai preferiti"));
                actions.add(() -> changeFavorite(entry.contactId, !entry.favorite));
            } else {
                labels.add(PhoneUi.text(this, "Salva nei contatti"));
                actions.add(() -> saveContact(entry.number));
            }
        }
        // A positive historyId means the row came from the call log, which allows showing details
        // and deleting it.
        if (entry.historyId > 0) {
            labels.add(PhoneUi.text(this, "Dettagli chiamata"));
            actions.add(() -> new AlertDialog.Builder(this)
                    .setTitle(PhoneUi.text(this, "Dettagli chiamata"))
                    .setMessage(callType(entry.type) + "\n" + DateUtils.formatDateTime(
                            this, entry.date, DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_SHOW_YEAR
                                    | DateUtils.FORMAT_SHOW_TIME) + "\n"
                            + PhoneUi.text(this, "Durata") + ": "
                            + DateUtils.formatElapsedTime(entry.duration))
                    .setPositiveButton(android.R.string.ok, null).show());
            labels.add(PhoneUi.text(this, "Elimina dal registro"));
            actions.add(() -> confirmDelete(entry.historyId));
        }
        // Empty only when the entry cannot be called and has no history id, so only an explanation
        // is shown.
        if (labels.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setMessage(PhoneUi.text(this, "Questo numero non \u00e8 richiamabile."))
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(entry.allowed ? (entry.name.isEmpty()
                        ? entry.number : entry.name)
                        : PhoneUi.text(this, "Numero privato"))
                .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
                .setNegativeButton(PhoneUi.text(this, "Chiudi"), null).show();
    }

    private void changeFavorite(long contactId, boolean favorite) {
        // Without WRITE_CONTACTS, the target and the new value are stored and the request goes out
        // with code 62; onRequestPermissionsResult then calls back here.
        if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            pendingFavoriteId = contactId;
            pendingFavoriteValue = favorite;
            requestPermissions(new String[] {Manifest.permission.WRITE_CONTACTS}, 62);
            return;
        }
        worker.execute(() -> {
            final boolean ok = PhoneData.favorite(getApplicationContext(),
                    contactId, favorite);
            main.post(() -> {
                // A failed write shows the toast, and the list is refreshed only while the screen
                // is active on a directory tab.
                if (isDestroyed()) return;
                if (!ok) unavailable();
                if (active && tab != 2) loadRows();
            });
        });
    }

    private void confirmDelete(long id) {
        // Deleting from the call log needs both the dialer role and WRITE_CALL_LOG, checked in
        // that order; denial of the permission is resumed through code 63.
        if (!PhoneRole.held(this)) {
            choosePhoneRole();
            return;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            pendingDeleteId = id;
            requestPermissions(new String[] {Manifest.permission.WRITE_CALL_LOG}, 63);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(PhoneUi.text(this, "Elimina dal registro"))
                .setMessage(PhoneUi.text(this, "Eliminare questa chiamata dal registro del telefono?"))
                .setPositiveButton(PhoneUi.text(this, "Elimina"), (d, w) ->
                        worker.execute(() -> {
                            final boolean ok = PhoneData.deleteCall(
                                    getApplicationContext(), id);
                            main.post(() -> {
                                if (isDestroyed()) return;
                                if (!ok) unavailable();
                                if (active && tab != 2) loadRows();
                            });
                        }))
                .setNegativeButton(PhoneUi.text(this, "Annulla"), null)
                .show();
    }

    private void saveContact(String value) {
        final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT)
                .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                .putExtra("finishActivityOnSaveCompleted", true);
        // The number is prefilled only when it is valid, so the empty string from the contacts
        // tab's add button opens a blank form.
        if (PhoneEntry.valid(value)) intent.putExtra(
                ContactsContract.Intents.Insert.PHONE, PhoneEntry.dialable(value));
        openExternal(intent);
    }

    private void voicemail() {
        new AlertDialog.Builder(this)
                .setTitle(PhoneUi.text(this, "Segreteria telefonica"))
                .setMessage(PhoneUi.text(this, "Chiama la segreteria della tua SIM."))
                .setPositiveButton(PhoneUi.text(this, "Chiama"), (d, w) -> {
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The voicemail marker is stored instead of a number so that the
                        // permission result knows to call placeVoicemail.
                        pendingCall = "voicemail:";
                        requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, 51);
                    } else placeVoicemail();
                })
                .setNegativeButton(PhoneUi.text(this, "Annulla"), null)
                .show();
    }

    private void speedDialMenu() {
        // Eight entries for keys 2 to 9: entry i belongs to key i + 2.
        final String[] choices = new String[8];
        for (int i = 0; i < choices.length; i++) {
            final int key = i + 2;
            final String saved = Prefs.get(this)
                    .getString("speedDial:" + key, "");
            choices[i] = key + " \u00b7 " + (saved.isEmpty()
                    ? "Non assegnato" : saved);
        }
        new AlertDialog.Builder(this)
                .setTitle("Selezione rapida \u00b7 tieni premuto 2\u20139")
                .setItems(choices, (d, which) -> editSpeedDial((char) (which + '2')))
                .setNegativeButton("Chiudi", null)
                .show();
    }

    void editSpeedDial(char key) {
        // Keys outside 2 to 9 are ignored; the key character is appended to form the preference
        // name, so key '5' uses "speedDial:5".
        if (key < '2' || key > '9') return;
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setContentDescription("Numero selezione rapida");
        input.setText(Prefs.get(this).getString("speedDial:" + key, ""));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Selezione rapida " + key)
                .setView(input)
                .setPositiveButton("Salva", null)
                .setNeutralButton("Rimuovi", (d, w) ->
                        Prefs.get(this).edit().remove("speedDial:" + key).apply())
                .setNegativeButton("Annulla", null)
                .create();
        // The save listener is installed after the dialog is shown; this replaces the default
        // click handling, so invalid input leaves the dialog open with an error instead of closing
        // it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    final String value = input.getText().toString();
                    if (!PhoneEntry.valid(value)) {
                        input.setError("Inserisci un numero telefonico valido");
                        return;
                    }
                    // Only the dialable form of a valid number is stored.
                    Prefs.get(this).edit().putString("speedDial:" + key,
                            PhoneEntry.dialable(value)).apply();
                    dialog.dismiss();
                }));
        dialog.show();
    }

    void speedDial(char key) {
        // Long-pressing a key with no number assigned opens the editor; a stored number is dialled
        // through the normal validation and permission path.
        if (key < '2' || key > '9') return;
        final String value = Prefs.get(this).getString("speedDial:" + key, "");
        if (value.isEmpty()) editSpeedDial(key);
        else placeUserCall(value);
    }

    private void placeVoicemail() {
        // Rechecks CALL_PHONE, because this is also reached from a permission result and from the
        // dialog.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            unavailable();
            return;
        }
        try {
            getSystemService(TelecomManager.class)
                    .placeCall(Uri.parse("voicemail:"), new Bundle());
        } catch (RuntimeException ignored) {
            unavailable();
        }
    }

    private void openExternal(Intent intent) {
        try {
            // A null intent, such as a missing blocked-numbers intent, and any launch failure (for
            // example no app to handle it) both end in the same toast.
            if (intent == null) unavailable();
            else startActivity(intent);
        } catch (RuntimeException ignored) {
            unavailable();
        }
    }

    private void unavailable() {
        Toast.makeText(this, PhoneUi.text(this,
                "Funzione non disponibile: verifica app, SIM e permessi."),
                Toast.LENGTH_LONG).show();
    }

    private void dialpad() {
        final ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        final LinearLayout pad = new LinearLayout(this);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setGravity(Gravity.CENTER_HORIZONTAL);
        pad.setPadding(dp(28), dp(12), dp(28), dp(18));
        // The pad scrolls inside a viewport-filling ScrollView so that large font scales still fit
        // on short screens.
        scrollView.addView(pad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final LinearLayout display = PhoneUi.row(this);
        number = new EditText(this);
        number.setId(R.id.phone_number_input);
        number.setSingleLine();
        number.setText(digits);
        number.setTextSize(36);
        number.setTextColor(PhoneUi.ink(this));
        number.setGravity(Gravity.CENTER);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        // The system keyboard is suppressed; digits come only from the pad, while the field still
        // keeps a cursor and selection for insert and delete.
        number.setShowSoftInputOnFocus(false);
        number.setBackgroundColor(Color.TRANSPARENT);
        // Numbers stay left to right even in right-to-left languages; each pad row below forces
        // the same direction so the key order never flips.
        number.setTextDirection(View.TEXT_DIRECTION_LTR);
        number.setContentDescription(PhoneUi.text(this,
                "Numero da chiamare"));
        display.addView(number, new LinearLayout.LayoutParams(0, dp(78), 1));
        final android.widget.ImageButton erase = PhoneUi.icon(this,
                "backspace", "Cancella",
                PhoneUi.muted(this), 0, 30, this::delete);
        // A long press on backspace clears the whole number.
        erase.setOnLongClickListener(v -> {
            number.setText("");
            return true;
        });
        display.addView(erase, new LinearLayout.LayoutParams(dp(60), dp(60)));
        PhoneUi.add(pad, display, LinearLayout.LayoutParams.WRAP_CONTENT);

        final String[] rows = {"123", "456", "789", "*0#"};
        final String[] letters = {"", "", "ABC", "DEF", "GHI", "JKL", "MNO",
                "PQRS", "TUV", "WXYZ"};
        for (final String row : rows) {
            final LinearLayout line = PhoneUi.row(this);
            line.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            for (final char digit : row.toCharArray()) {
                // '0' shows "+", other digits show their letters, '*' and '#' show nothing; for
                // '7', letters[7] is "PQRS", and 1 and 0 have empty slots in the table.
                final String sub = digit == '0' ? "+" : Character.isDigit(digit)
                        ? letters[digit - '0'] : "";
                final LinearLayout b = new LinearLayout(this);
                b.setOrientation(LinearLayout.VERTICAL);
                b.setGravity(Gravity.CENTER);
                b.setBackground(PhoneUi.touch(this, Color.TRANSPARENT, 40));
                b.setClickable(true);
                b.setFocusable(true);
                b.setContentDescription(digit + (sub.isEmpty() ? "" : " " + sub));
                final TextView n = PhoneUi.label(this, String.valueOf(digit), 38);
                n.setGravity(Gravity.CENTER);
                b.addView(n, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                final TextView l = PhoneUi.label(this, sub, 11, PhoneUi.muted(this));
                l.setGravity(Gravity.CENTER);
                l.setLetterSpacing(0.12f);
                b.addView(l, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)));
                UiKit.onTap(b, () -> insert(String.valueOf(digit)));
                // Long presses: 2 to 9 use speed dial, 1 calls voicemail, 0 inserts a plus sign.
                if (digit >= '2' && digit <= '9') b.setOnLongClickListener(v -> {
                    speedDial(digit);
                    return true;
                });
                if (digit == '1') b.setOnLongClickListener(v -> {
                    voicemail();
                    return true;
                });
                if (digit == '0') b.setOnLongClickListener(v -> {
                    insert("+");
                    return true;
                });
                line.addView(b, new LinearLayout.LayoutParams(0,
                        dp(Math.max(76, 76 * getResources().getConfiguration().fontScale * 0.75f)), 1));
            }
            PhoneUi.add(pad, line, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        final android.widget.ImageButton call = PhoneUi.icon(this, "phone",
                "Chiama", Color.WHITE, PhoneUi.GREEN, 36,
                () -> placeUserCall(number.getText().toString()));
        final LinearLayout.LayoutParams callParams = new LinearLayout.LayoutParams(dp(76), dp(76));
        callParams.topMargin = dp(18);
        callParams.bottomMargin = dp(10);
        pad.addView(call, callParams);
        PhoneUi.add(pad, PhoneUi.button(this, "Salva nei contatti",
                () -> saveContact(number.getText().toString())),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Places the cursor after the restored digits so pad input is appended at the end.
        number.setSelection(number.length());
    }

    private void insert(String value) {
        if (number == null) return;
        // The selection can be -1 when there is none, so it is clamped to 0, and min/max handle a
        // reversed selection. Inserting "9" into "123" with the cursor at 1 gives "1923".
        int st = Math.max(0, number.getSelectionStart());
        int en = Math.max(0, number.getSelectionEnd());
        number.getText().replace(Math.min(st, en), Math.max(st, en), value);
    }

    private void delete() {
        if (number == null) return;
        int st = Math.max(0, number.getSelectionStart());
        int en = Math.max(0, number.getSelectionEnd());
        // A selected range is removed whole; otherwise one character before the cursor is removed,
        // and nothing happens with the cursor at 0.
        if (st != en) number.getText().delete(Math.min(st, en), Math.max(st, en));
        else if (st > 0) number.getText().delete(st - 1, st);
    }

    private void placeUserCall(String value) {
        // Every call path goes through here: the number is validated and normalized before the
        // permission check, so a pending call is always in dialable form.
        if (!PhoneEntry.valid(value)) {
            Toast.makeText(this, PhoneUi.text(this, "Inserisci un numero telefonico valido."),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final String normalized = PhoneEntry.dialable(value);
        if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingCall = normalized;
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 51);
            return;
        }
        // Cleared before placing the call so a later permission result cannot place it again.
        pendingCall = "";
        try {
            // The call goes through TelecomManager with a tel URI; a runtime failure only shows a
            // toast.
            getSystemService(TelecomManager.class)
                    .placeCall(Uri.fromParts("tel", normalized, null), new Bundle());
        } catch (RuntimeException ignored) {
            Toast.makeText(this, PhoneUi.text(this,
                    "Chiamata non avviata: verifica SIM e permessi."),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void readNumber(Intent intent) {
        // A dial action opens the keypad even without data; a tel URI also replaces the digits
        // with its scheme-specific part, and other schemes leave the digits unchanged.
        if (intent != null && Intent.ACTION_DIAL.equals(intent.getAction()))
            tab = 2;
        final Uri data = intent == null ? null : intent.getData();
        if (data != null && "tel".equalsIgnoreCase(data.getScheme())) {
            digits = data.getSchemeSpecificPart();
            tab = 2;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A call waiting for permission from an earlier request is dropped when a new intent
        // arrives.
        pendingCall = "";
        // The typed digits are kept, then the field is cleared before readNumber so the showTab
        // call below does not copy the old keypad text over the number just taken from the new
        // intent; rememberDigits only reads a non-null field.
        rememberDigits();
        number = null;
        readNumber(intent);
        showTab(tab, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // A language change made elsewhere rebuilds the whole activity, and there is no point
        // loading rows into views about to be discarded.
        if (!L10n.language(this).equals(renderedLanguage)) {
            recreate();
            return;
        }
        // Reloading on every resume picks up permissions or the dialer role granted in other
        // screens.
        if (tab != 2) loadRows();
    }

    @Override
    protected void onPause() {
        active = false;
        // Bumping the generation makes results still in flight be dropped; the next resume loads
        // again.
        loadGeneration++;
        main.removeCallbacks(delayedSearch);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Interrupts the worker and drops every posted callback, so no late result touches the
        // destroyed activity.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Reads the live keypad field first, so the saved digits include text typed since the last
        // tab switch.
        rememberDigits();
        out.putInt("phone_tab", tab);
        out.putString("dialedNumber", digits);
        out.putString("query", query);
        out.putString("pendingCall", pendingCall);
        out.putBoolean("filter", filtered);
        out.putLong("favorite_id", pendingFavoriteId);
        out.putBoolean("favorite_value", pendingFavoriteValue);
        out.putLong("delete_id", pendingDeleteId);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any return from the role request reloads; if the role is still missing, loadRows shows
        // the notice again.
        if (request == 61 && tab != 2) loadRows();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 51) {
            // Each pending value is read and cleared before acting, so a repeated or late result
            // cannot replay the same action.
            final String value = pendingCall;
            pendingCall = "";
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                    && !value.isEmpty()) {
                // The voicemail marker goes to placeVoicemail, while a real number goes back
                // through placeUserCall with its checks.
                if (value.equals("voicemail:")) placeVoicemail();
                else placeUserCall(value);
            }
            return;
        }
        if (request == 62) {
            final long id = pendingFavoriteId;
            pendingFavoriteId = 0;
            // The favourite or deletion resumes only if granted and an id was pending; otherwise
            // the unavailable toast is shown.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && id > 0)
                changeFavorite(id, pendingFavoriteValue);
            else unavailable();
            return;
        }
        if (request == 63) {
            final long id = pendingDeleteId;
            pendingDeleteId = 0;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && id > 0)
                confirmDelete(id);
            else unavailable();
            return;
        }
        if (request != 60) return;
        // Reloads first, so the list or the matching notice is drawn, and then explains a denial
        // with a link to settings.
        loadRows();
        if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage(PhoneUi.text(this,
                            "Accesso non concesso. Puoi continuare a usare la tastiera oppure aprire le impostazioni dell\u2019app."))
                    .setPositiveButton(PhoneUi.text(this, "Impostazioni"),
                            (d, w) -> openPermissions())
                    .setNegativeButton(PhoneUi.text(this, "Chiudi"), null)
                    .show();
        }
    }

    /**
     * Adapter over the rows of one load; it builds a fresh view on every call and ignores the
     * recycled one. The contacts flag decides what the detail line shows.
     */
    private final class Rows extends BaseAdapter {
        final List<PhoneEntry> rows;
        final boolean contacts;

        Rows(List<PhoneEntry> rows, boolean contacts) {
            this.rows = rows;
            this.contacts = contacts;
        }

        @Override public int getCount() {
            return rows.size();
        }

        @Override public PhoneEntry getItem(int position) {
            return rows.get(position);
        }

        @Override public long getItemId(int position) {
            // The position is used as the id because the adapter has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View old, ViewGroup parent) {
            final PhoneEntry row = rows.get(position);
            final LinearLayout line = PhoneUi.row(DialerActivity.this);
            line.setMinimumHeight(dp(96));
            line.setPadding(dp(12), dp(12), dp(12), dp(12));
            final String title = !row.allowed
                    ? PhoneUi.text(DialerActivity.this, "Numero privato")
                    : row.name.isEmpty() ? row.number : row.name;
            final TextView badge = PhoneUi.avatar(DialerActivity.this, title, 52, false);
            line.addView(badge, new LinearLayout.LayoutParams(dp(52), dp(52)));
            final LinearLayout text = new LinearLayout(DialerActivity.this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(16), 0, dp(8), 0);
            // Favourites get a star after the title; missed calls are drawn in red on the history
            // tab only.
            final TextView name = PhoneUi.label(DialerActivity.this, title + (row.favorite ? " ★" : ""), 21);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            if (!contacts && row.type == CallLog.Calls.MISSED_TYPE)
                name.setTextColor(PhoneUi.RED);
            PhoneUi.add(text, name, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Contacts show the number plus any detail text; history shows the call type and a
            // relative time in whole minutes.
            final String detail = contacts
                    ? row.number + (row.detail.isEmpty() ? "" : " · " + row.detail)
                    : callType(row.type) + " · "
                            + DateUtils.getRelativeTimeSpanString(row.date, System.currentTimeMillis(),
                                    DateUtils.MINUTE_IN_MILLIS);
            final TextView sub = PhoneUi.label(DialerActivity.this, detail, 15, PhoneUi.muted(DialerActivity.this));
            sub.setMaxLines(2);
            sub.setPadding(0, dp(4), 0, 0);
            PhoneUi.add(text, sub, LinearLayout.LayoutParams.WRAP_CONTENT);
            line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final android.widget.ImageButton call = PhoneUi.icon(DialerActivity.this, "phone",
                    "Chiama",
                    row.canCall() ? PhoneUi.GREEN : PhoneUi.muted(DialerActivity.this), 0, 26,
                    () -> placeUserCall(row.number));
            // Rows that cannot be called get a greyed, disabled call button.
            call.setEnabled(row.canCall());
            // A focusable button inside a ListView row stops taps on the row from reaching the
            // item click listener, so it is made non-focusable.
            call.setFocusable(false);
            line.addView(call, new LinearLayout.LayoutParams(dp(52), dp(52)));
            return line;
        }
    }
}
