/*
 * Builds and drives the family location-sharing panel inside a fragment. render rebuilds every
 * view from the cached server status and from the shared preferences returned by state, while load
 * fetches status on one worker thread and hands it back to the UI thread through run. resume
 * starts a 12-second refresh loop and pause clears status, silences speech and stops the loop;
 * shutdown also closes the voice and the executor, so it must be the last call. The busy flag
 * keeps user requests to one at a time, and localRevision lets a local stop discard a status reply
 * that is already in flight.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the host activity as a ContextWrapper so the panel can pass itself as the Context to
 * preferences, services, dialogs and text lookups.
 */
final class FamilyPanel extends ContextWrapper {
	private final Activity host;
	private final FamilyFragment fragment;
	private final GuideVoice voice;
	/**
	 * Container owned by the fragment; render empties and refills it on every call.
	 */
	private LinearLayout panel;
	/**
	 * One worker thread runs requests in submission order; shutdown shuts it down.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper, so refresh runs on the UI thread, where busy and visible are read
	 * and written without locking.
	 */
	private final Handler timer = new Handler(Looper.getMainLooper());
	/**
	 * Status line created again by each render; info writes into whichever instance is current.
	 */
	private TextView message;
	/**
	 * busy is true from a request's submission in run until its UI callback; introduced records
	 * that the overview was already spoken while the panel was shown.
	 */
	private boolean busy, visible, introduced;
	/**
	 * Incremented only by a local stop; load compares it before and after its request.
	 */
	private int localRevision;
	/**
	 * Last successful status reply, or null until the first load after resume and again after
	 * pause.
	 */
	private JSONObject status;
	/**
	 * Member id held across the credential confirmation screen and consumed once by
	 * onActivityResult.
	 */
	String pendingRemoval;
	// Rinfresca lo stato ogni 12 secondi mentre il pannello è visibile e la finestra ha il focus.
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			// Skipped while busy or without focus, but it always reposts itself; only pause and
			// shutdown stop the loop.
			if (visible && !busy && hasWindowFocus()) load();
			timer.postDelayed(this, 12000);
		}
	};
	/**
	 * Stays silent when paused or when the panel is not on screen, so background renders never
	 * talk.
	 */
	private void speak(String text) { if (visible && panel.isShown()) voice.say(text); }
	/**
	 * Runs on every global layout pass. When the panel is hidden it stops speech already started
	 * and resets introduced, so the overview is spoken again on the next showing, and only once
	 * status has arrived.
	 */
	private void onLayout() {
		if (!visible || !panel.isShown()) {
			if (introduced) voice.stop();
			introduced = false;
			return;
		}
		if (!introduced && status != null) {
			introduced = true;
			speak(overview());
		}
	}
	/**
	 * Chooses one summary by priority: a pairing stored on this device wins; then, for a viewer
	 * with members, the exit-alert text if any member is managed, otherwise locate; otherwise
	 * startGuide once status is loaded and viewing is allowed, or join.
	 */
	private String overview() {
		var members = status == null ? null : status.optJSONArray("members");
		if (state().contains("pairing"))
			return t("visible") + " " + state().getString("viewer", "");
		if (FamilyAccess.canView(this) && members != null && members.length() > 0) {
			for (int i = 0; i < members.length(); i++) {
				var member = members.optJSONObject(i);
				if (member != null && member.optBoolean("managed"))
					return t("exitAlert") + ". " + t("radius") + ".";
			}
			return t("locate");
		}
		return t(FamilyAccess.canView(this) && status != null ? "startGuide" : "join");
	}
	/**
	 * The first render happens here, so the panel has content before resume loads anything.
	 */
	FamilyPanel(Activity host, FamilyFragment fragment, LinearLayout panel) {
		super(host);
		this.host = host;
		this.fragment = fragment;
		this.panel = panel;
		voice = new GuideVoice(this.host);
		this.panel.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayout);
		render();
	}
	private String t(String key) { return FamilyText.t(this, key); }
	/**
	 * Clearing status means the first render shows no member list until the fresh load returns;
	 * removing callbacks before posting keeps a second resume from starting a second loop.
	 */
	void resume() {
		visible = true;
		status = null;
		render();
		load();
		timer.removeCallbacks(refresh);
		timer.postDelayed(refresh, 12000);
	}
	void pause() {
		status = null;
		visible = introduced = false;
		voice.stop();
		timer.removeCallbacks(refresh);
	}
	/**
	 * After io.shutdown the executor rejects new tasks, so no method that submits work may be
	 * called afterwards.
	 */
	void shutdown() {
		pause();
		voice.close();
		io.shutdown();
	}
	private boolean hasWindowFocus() { return host.hasWindowFocus() && panel.isShown(); }
	private boolean isFinishing() { return host.isFinishing(); }
	/**
	 * A fragment without a view also counts as destroyed, so worker results arriving after the
	 * view is gone are dropped.
	 */
	private boolean isDestroyed() { return host.isDestroyed() || fragment.getView() == null; }
	private void runOnUiThread(Runnable action) { host.runOnUiThread(action); }
	/**
	 * Holds the pairing, viewer, managed and revoke keys that the location service also reads.
	 */
	private SharedPreferences state() { return FamilyLocationService.state(this); }
	private void info(String key) { if (message != null) message.setText(t(key)); }
	// Mostra l'errore nel pannello, lo pronuncia e lo ripete in un toast.
	private void fail(String key) {
		info(key);
		speak(t(key));
		Toast.makeText(this, t(key), Toast.LENGTH_LONG).show();
	}
	/**
	 * Runs one request at a time: a call made while busy is dropped, not queued. The task runs on
	 * the worker, and any exception it throws becomes a null result.
	 */
	private void run(Callable<JSONObject> task, Consumer<JSONObject> done) {
		if (busy) return;
		busy = true;
		io.execute(() -> {
			JSONObject result = null;
			try {
				result = task.call();
			} catch (Exception e) {
				result = null;
			}
			var response = result;
			runOnUiThread(() -> {
				// busy is cleared before the finishing check, so a dropped result never leaves the
				// panel blocked.
				busy = false;
				if (isFinishing() || isDestroyed()) return;
				if (response == null) {
					if (!FamilyAccess.canView(this)) {
						status = null;
						render();
					}
					fail("offline");
					return;
				}
				// Server error codes map to text keys: location becomes waiting, pin becomes
				// wrongPin, locked and expired keep their own key, and any other code becomes
				// invalid; only replies without an error reach done.
				var error = response.optString("error");
				if (!error.isEmpty()) {
					fail(error.equals("location") ? "waiting" :
						error.equals("locked")
						|| error.equals("pin") ? (error.equals("pin") ? "wrongPin" : "locked") : error.equals("expired") ? "expired" : "invalid");
					return;
				}
				done.accept(response);
			});
		});
	}
	/**
	 * seen captures the revision before the request. If a local stop increments it meanwhile, the
	 * reply describes the earlier state, so it is thrown away and load runs again.
	 */
	private void load() {
		var seen = localRevision;
		run(() -> {
			// A pending revoke must finish first; if it cannot, the IOException makes run report
			// offline without asking for status.
			if (!FamilyRevoke.finishPending(this)) throw new IOException();
			return FamilyApi.rpc(this, "status", new JSONObject());
		}, response -> {
			if (seen != localRevision) {
				load();
				return;
			}
			status = response;
			// A sharing reply restores the pairing only when no local revoke is pending, so a late
			// reply cannot bring back a pairing the user just stopped; a non-sharing reply clears
			// the pairing and stops the location service.
			if (response.optBoolean("sharing") && !state().contains("revoke"))
				state().edit().putString("pairing", response.optString("pairing"))
					.putString("viewer", response.optString("viewer"))
					.putBoolean("managed", response.optBoolean("managed")).apply();
			else if (!response.optBoolean("sharing")) {
				state().edit().remove("pairing").remove("viewer").remove("managed").apply();
				stopService(new Intent(this, FamilyLocationService.class));
			}
			render();
		});
	}
	private TextView label(LinearLayout parent, String value, int size) {
		var row = new TextView(this);
		row.setTextSize(size);
		row.setText(value);
		row.setPadding(0, 10, 0, 10);
		parent.addView(row);
		return row;
	}
	/**
	 * key is both the label's text key and what the click guard checks to let stop through while
	 * busy.
	 */
	private void button(LinearLayout parent, String key, Runnable action) {
		var button = new Button(this);
		button.setAllCaps(false);
		button.setText(t(key));
		parent.addView(button);
		button.setOnClickListener(view -> {
			// Lo stop senza PIN resta possibile anche mentre un'altra richiesta è in corso.
			if (!busy || key.equals("stop") && !state().getBoolean("managed", false)) action.run();
		});
	}
	/**
	 * Rebuilds everything from scratch in a fixed order: overview, message line, the pairing
	 * section or join, then invite, refresh and, for a viewer with loaded status, one block per
	 * member.
	 */
	private void render() {
		panel.removeAllViews();
		label(panel, overview(), 16);
		message = label(panel, "", 15);
		// With no pairing but a pending revoke, neither join nor stop is offered, only the offline
		// message, until the revoke completes.
		if (state().contains("pairing")) {
			label(panel, t("visible") + " " + state().getString("viewer", ""), 19);
			if (state().getBoolean("managed", false)) {
				label(panel, t("familyRule"), 15);
				routeControl(true, state().getString("pairing", ""));
			}
			button(panel, "stop", this::stopSharing);
			if (!FamilyLocationService.active) button(panel, "resume", this::resumeLocation);
		} else if (!state().contains("revoke"))
			button(panel, "join", this::join);
		else info("offline");
		if (status != null && FamilyAccess.canView(this))
			button(panel, "invite", this::invite);
		button(panel, "refresh", this::load);
		if (status != null && FamilyAccess.canView(this)) {
			var members = status.optJSONArray("members");
			if (members == null) return;
			if (members.length() == 0) label(panel, t("noMembers"), 16);
			for (int i = 0; i < members.length(); i++) {
				var member = members.optJSONObject(i);
				if (member == null) continue;
				label(panel, member.optString("name"), 20).setTypeface(Typeface.DEFAULT_BOLD);
				var point = member.optJSONObject("point");
				// Point time is in seconds; points older than 24 hours (86,400,000 ms) show
				// waiting instead of a location. For example, time 1,000 becomes 1,000,000 ms
				// before the comparison.
				if (point != null && point.optLong("time") * 1000L >= System.currentTimeMillis() - 86_400_000L) {
					var when = point.optLong("time") * 1000L;
					label(panel, t("ago") + " · " + DateFormat.getDateTimeInstance().format(new Date(when))
						+ " · ±" + Math.round(point.optDouble("accuracy")) + " m", 16);
					button(panel, "locate", () -> this.map(point));
				} else label(panel, t("waiting"), 16);
				if (member.optBoolean("managed")) {
					zoneControl(member);
					routeControl(false, member.optString("id"));
				}
				// The lambda captures this render's member object, so the click acts on the name,
				// id and managed flag as they were when the panel was drawn.
				button(panel, "remove", () -> confirm(t("remove"), member.optString("name"), () -> {
					// Un familiare gestito si rimuove solo con il PIN.
					if (member.optBoolean("managed")) parentPin("remove", pin -> run(() -> FamilyApi.rpc(this, "remove",
						FamilyApi.args("id", member.getString("id"), "pin", pin)), ignored -> load()));
					else remove(member.optString("id"));
				}));
			}
		}
	}
	/**
	 * The PIN is trimmed and passed on even when empty; the server reply decides whether it was
	 * right.
	 */
	private void parentPin(String title, Consumer<String> then) {
		var body = form();
		var pin = field(body, "pin", true);
		dialog(title, body, "confirm", () -> then.accept(pin.getText().toString().trim()));
	}
	/**
	 * owner true means this device is the shared one and id is its pairing code; false means a
	 * viewer, and id is the member id. The reply's allowed and enabled flags shape the dialog.
	 */
	private void routeControl(boolean owner, String id) {
		button(panel, "route", () -> run(() -> FamilyApi.rpc(this, owner ? "route:sender" : "route:viewer",
			FamilyApi.args(owner ? "pairing" : "id", id)), access -> {
			var allowed = access.optBoolean("allowed");
			var enabled = access.optBoolean("enabled");
			var builder = new AlertDialog.Builder(host).setTitle(t("route"))
				.setMessage(t("routeInfo") + "\n\n" + t(enabled ? "on" : "off"))
				.setNegativeButton(android.R.string.cancel, null);
			if (owner || allowed) {
				// The owner switches allow or deny based on allowed; a viewer switches on or off
				// based on enabled and is offered this only when allowed. For example, a viewer
				// with allowed true and enabled false sends route:on.
				var action = owner ? allowed ? "deny" : "allow" : enabled ? "off" : "on";
				builder.setPositiveButton(t(owner ? allowed ? "revokeRoute" : "allowRoute"
					: enabled ? "disableRoute" : "enableRoute"), (dialog, which) ->
					run(() -> FamilyApi.rpc(this, "route:" + action,
						FamilyApi.args(owner ? "pairing" : "id", id)), ignored -> load()));
			} else builder.setMessage(t("routeInfo") + "\n\n" + t("needsRoute"));
			if (!owner && enabled)
				builder.setNeutralButton(t("showRoute"), (dialog, which) -> run(() -> FamilyApi.rpc(this,
					"route:points", FamilyApi.args("id", id)), trip -> showRoute(trip.optJSONArray("points"))));
			builder.show();
		}));
	}
	/**
	 * Each point is an array of time in seconds, latitude and longitude; labels use the short date
	 * and time format.
	 */
	private void showRoute(JSONArray points) {
		if (!FamilyAccess.canView(this)) return;
		if (points == null || points.length() == 0) {
			new AlertDialog.Builder(host).setMessage(t("waiting"))
				.setPositiveButton(android.R.string.ok, null).show();
			return;
		}
		var labels = new String[points.length()];
		for (int i = 0; i < labels.length; i++) {
			var point = points.optJSONArray(i);
			labels[i] = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,
				java.text.DateFormat.SHORT).format(new Date(point.optLong(0) * 1000));
		}
		// Mappa della traccia sopra l'elenco dei punti: ogni punto apre la sua posizione.
		var map = new TripView(host, points);
		var body = form();
		// The height is 170 dp in pixels, e.g. 340 px at density 2.0.
		body.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			(int) (170 * getResources().getDisplayMetrics().density)));
		label(body, t("choosePoint"), 14);
		new AlertDialog.Builder(host).setTitle(t("showRoute")).setCustomTitle(body)
			.setItems(labels, (dialog, which) -> {
				// The chosen point is repacked with lat and lng keys so map applies its range
				// checks.
				var point = points.optJSONArray(which);
				var report = new JSONObject();
				try {
					report.put("lat", point.getDouble(1));
					report.put("lng", point.getDouble(2));
					map(report);
				} catch (JSONException e) {
					fail("invalid");
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
	}
	/**
	 * The toggle starts disabled while the radius is fetched directly on the worker, without run,
	 * so busy is not set. A result is dropped if a later render has already removed the toggle; a
	 * radius of 0 means off.
	 */
	private void zoneControl(JSONObject member) {
		var id = member.optString("id");
		var toggle = new android.widget.Switch(this);
		toggle.setText(t("exitAlert"));
		toggle.setEnabled(false);
		panel.addView(toggle);
		io.execute(() -> {
			try {
				var zone = FamilyApi.rpc(this, "zone:get", FamilyApi.args("id", id)).getInt("radius");
				runOnUiThread(() -> {
					if (isDestroyed() || toggle.getParent() == null) return;
					toggle.setText(t("exitAlert") + (zone > 0 ? " · " + zone + " m" : ""));
					toggle.setChecked(zone > 0);
					toggle.setEnabled(true);
					toggle.setOnClickListener(view -> {
						// The tap reverts the switch to the server state; the switch changes only
						// after setZone re-renders.
						toggle.setChecked(zone > 0);
						if (busy) return;
						if (zone > 0) {
							setZone(id, 0);
							return;
						}
						// Senza notifiche l'allerta uscita non può arrivare.
						if (!getSystemService(NotificationManager.class).areNotificationsEnabled()) {
							startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
								.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName()));
							return;
						}
						speak(t("radius") + ". " + t("zoneCenter"));
						// The label index selects the matching radius in metres, e.g. index 4,
						// "2,5 km", gives 2500.
						new AlertDialog.Builder(this).setTitle(t("zoneCenter"))
							.setItems(new String[] {"100 m", "250 m", "500 m", "1 km", "2,5 km", "5 km",
								"10 km", "25 km", "50 km"}, (dialog, which) -> setZone(id,
								new int[] {100, 250, 500, 1000, 2500, 5000, 10000, 25000, 50000}[which]))
							.setNegativeButton(t("cancelled"), null).show();
					});
				});
			} catch (Exception e) {
				runOnUiThread(() -> toggle.setText(t("exitAlert") + " · " + t("offline")));
			}
		});
	}
	/**
	 * Radius 0 sends zone:off; a positive radius also schedules the exit job before re-rendering.
	 */
	private void setZone(String id, int radius) {
		run(() -> FamilyApi.rpc(this, radius == 0 ? "zone:off" : "zone:on",
			FamilyApi.args("id", id, "radius", radius)), ignored -> {
			if (radius > 0) FamilyExitJob.schedule(this);
			render();
		});
	}
	/**
	 * optDouble yields NaN for a missing key, which the finite check rejects. Display tries a geo
	 * URI, then an OpenStreetMap web link, and finally shows the raw coordinates when no app can
	 * open either.
	 */
	private void map(JSONObject point) {
		if (!FamilyAccess.canView(this)) return;
		var lat = point.optDouble("lat");
		var lng = point.optDouble("lng");
		if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			fail("invalid");
			return;
		}
		var place = lat + "," + lng;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place + "?q=" + place)));
		} catch (ActivityNotFoundException primary) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					"https://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lng)));
			} catch (ActivityNotFoundException fallback) {
				new AlertDialog.Builder(this).setMessage(place).setPositiveButton(android.R.string.ok, null).show();
			}
		}
	}
	private LinearLayout form() {
		var body = new LinearLayout(this);
		body.setPadding(36, 12, 36, 12);
		body.setOrientation(LinearLayout.VERTICAL);
		return body;
	}
	/**
	 * Secret fields take digits only as a password and, like all fields here, are excluded from
	 * autofill.
	 */
	private EditText field(LinearLayout parent, String key, boolean secret) {
		var value = new EditText(this);
		value.setSingleLine();
		value.setHint(t(key));
		value.setImportantForAutofill(EditText.IMPORTANT_FOR_AUTOFILL_NO);
		value.setInputType(secret ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
		parent.addView(value);
		return value;
	}
	/**
	 * The spoken text depends on the title; for ready and join it is also shown as a label.
	 * FLAG_SECURE is added after show, when the window exists, so the content is kept out of
	 * screenshots.
	 */
	private void dialog(String title, LinearLayout body, String positive, Runnable action) {
		var spoken = switch (title) {
			case "invite" -> t("name") + ". " + t("explain");
			case "join" -> t("name") + ". " + t("code") + ". " + t("preview");
			case "ready" -> t("sendGuide");
			default -> t(title);
		};
		if (title.equals("ready") || title.equals("join")) label(body, spoken, 15);
		speak(spoken);
		var alert = new AlertDialog.Builder(this).setTitle(t(title)).setView(body)
			.setNegativeButton(t("cancelled"), null).setPositiveButton(t(positive), (dialog, which) -> action.run()).create();
		alert.show();
		alert.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
	}
	private void confirm(String title, String body, Runnable action) {
		speak(title + ". " + body);
		new AlertDialog.Builder(this).setTitle(title).setMessage(body)
			.setNegativeButton(t("cancelled"), null).setPositiveButton(t("confirm"), (dialog, which) -> action.run()).show();
	}
	/**
	 * The name must be 1 to 60 characters after trimming. A managed invite also needs a PIN of 6
	 * to 12 digits typed twice identically and a secure lock screen; an unmanaged one sends a null
	 * PIN.
	 */
	private void invite() {
		var body = form();
		label(body, t("explain"), 16);
		var name = field(body, "name", false);
		var managed = new CheckBox(this);
		managed.setText(t("managed"));
		body.addView(managed);
		var first = field(body, "pin", true);
		var second = field(body, "pin", true);
		second.setHint(t("confirm") + " · PIN");
		first.setVisibility(android.view.View.GONE);
		second.setVisibility(android.view.View.GONE);
		var rule = label(body, t("familyRule"), 14);
		rule.setVisibility(android.view.View.GONE);
		managed.setOnCheckedChangeListener((view, checked) -> {
			if (checked) speak(t("familyRule") + " " + t("pin"));
			first.setVisibility(checked ? android.view.View.VISIBLE : android.view.View.GONE);
			second.setVisibility(checked ? android.view.View.VISIBLE : android.view.View.GONE);
			rule.setVisibility(checked ? android.view.View.VISIBLE : android.view.View.GONE);
		});
		dialog("invite", body, "invite", () -> {
			var title = name.getText().toString().trim();
			var pin = first.getText().toString();
			var checked = managed.isChecked();
			if (title.isEmpty() || title.length() > 60
				|| checked && (!pin.matches("[0-9]{6,12}") || !pin.contentEquals(second.getText()))) {
				fail("invalid");
				return;
			}
			// Un familiare gestito richiede un blocco schermo sicuro sul dispositivo.
			if (checked && !getSystemService(KeyguardManager.class).isDeviceSecure()) {
				Toast.makeText(this, t("security"), Toast.LENGTH_LONG).show();
				startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
				return;
			}
			run(() -> FamilyApi.rpc(this, "invite", FamilyApi.args("name", title, "pin", checked ? pin : null)), invite -> {
				var code = invite.optString("code");
				var shown = form();
				// The code is shown in groups of four, e.g. ABCDEFGHIJ as ABCD-EFGH-IJ; the
				// lookahead avoids a trailing hyphen. The clipboard receives the code without
				// hyphens.
				label(shown, code.replaceAll("(.{4})(?!$)", "$1-"), 20).setTextIsSelectable(true);
				dialog("ready", shown, "copy", () -> {
					var clip = ClipData.newPlainText(t("code"), code);
					// Segna il codice come sensibile negli appunti.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						var description = clip.getDescription();
						var extra = new PersistableBundle();
						extra.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
						description.setExtras(extra);
					}
					getSystemService(ClipboardManager.class).setPrimaryClip(clip);
					info("copied");
				});
			});
		});
	}
	/**
	 * Joining takes two requests: preview shows who will see the location and whether the pairing
	 * is managed, then accept sends consent. Location permission is checked only after the user
	 * agrees, and tracking starts only while the panel is visible.
	 */
	private void join() {
		var body = form();
		var name = field(body, "name", false);
		var code = field(body, "code", false);
		dialog("join", body, "preview", () -> {
			var title = name.getText().toString().trim();
			var value = code.getText().toString().trim();
			if (title.isEmpty() || title.length() > 60) {
				fail("invalid");
				return;
			}
			run(() -> FamilyApi.rpc(this, "preview", FamilyApi.args("code", value)), preview -> {
				var viewer = preview.optString("viewer");
				var managed = preview.optBoolean("managed");
				confirm(t("accept"), t("visible") + " " + viewer + "\n\n" + t("until") + "\n\n" + t("storage")
					+ (managed ? "\n\n" + t("familyRule") + " " + t("routeInfo") : ""), () -> {
					if (!FamilyLocationService.permitted(this)) {
						permissions();
						return;
					}
					run(() -> FamilyApi.rpc(this, "accept", FamilyApi.args("name", title, "code", value, "consent", true)), invite -> {
						state().edit().putString("pairing", invite.optString("pairing"))
							.putString("viewer", viewer).putBoolean("managed", managed).apply();
						render();
						speak(overview());
						if (visible) resumeLocation();
					});
				});
			});
		});
	}
	private void permissions() {
		info("permissions");
		confirm(t("permissions"), t("until"), () -> startActivity(new Intent(
			android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))));
	}
	/**
	 * startForegroundService can throw at runtime even after the permission check; that is shown
	 * as the permissions message.
	 */
	private void resumeLocation() {
		if (!FamilyLocationService.permitted(this)) {
			permissions();
			return;
		}
		try {
			startForegroundService(new Intent(this, FamilyLocationService.class));
		} catch (RuntimeException runtimeException) {
			fail("permissions");
		}
	}
	/**
	 * The PIN field exists only for a managed pairing, and only a managed stop goes to the server.
	 */
	private void stopSharing() {
		var value = state().getString("pairing", "");
		var managed = state().getBoolean("managed", false);
		var body = form();
		var pin = managed ? field(body, "pin", true) : null;
		dialog("stop", body, "confirm", () -> {
			var code = pin == null ? null : pin.getText().toString();
			if (!managed) {
				// Senza PIN la condivisione si ferma subito in locale; la revoca sul server
				// viene completata da FamilyRevoke.
				localRevision++;
				// commit is synchronous, so a failed write is reported before the service is
				// stopped or the revoke is scheduled.
				if (!state().edit().remove("pairing").remove("viewer").remove("managed")
					.putString("revoke", value).commit()) {
					fail("offline");
					return;
				}
				stopService(new Intent(this, FamilyLocationService.class));
				FamilyRevoke.schedule(this);
				render();
				load();
				return;
			}
			run(() -> FamilyApi.rpc(this, "stop", FamilyApi.args("pairing", value, "pin", code)), response -> {
				// clear removes every key in this store, not only the pairing keys.
				state().edit().clear().apply();
				stopService(new Intent(this, FamilyLocationService.class));
				load();
			});
		});
	}
	/**
	 * A null intent means no secure lock is set, which is reported as invalid. The id is saved
	 * before launching because the result arrives through onActivityResult with request code 401.
	 */
	private void unlockRemoval(String id) {
		var keyguard = getSystemService(KeyguardManager.class);
		var intent = keyguard.createConfirmDeviceCredentialIntent(
			t("remove"), t("title"));
		if (intent == null) {
			fail("invalid");
			return;
		}
		pendingRemoval = id;
		fragment.startActivityForResult(intent, 401);
	}
	/**
	 * pendingRemoval is cleared whatever the result, so a cancelled confirmation cannot be reused
	 * by a later one.
	 */
	public void onActivityResult(int request, int result, Intent data) {
		if (request != 401) return;
		var id = pendingRemoval;
		pendingRemoval = null;
		if (result == android.app.Activity.RESULT_OK && id != null) remove(id);
	}
	/**
	 * A successful removal reloads the status so the member list is redrawn.
	 */
	private void remove(String id) {
		run(() -> FamilyApi.rpc(this, "remove", FamilyApi.args("id", id)), response -> load());
	}
}
