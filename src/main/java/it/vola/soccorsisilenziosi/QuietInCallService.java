/*
 * Acts as the system in-call service: each call passed to onCallAdded is wrapped in an Entry with
 * a numeric id and random token, and the Entry's callback sends every call change to changed().
 * That method classifies the call through CallScreenPolicy as quiet, normal, deferred or ended.
 * Quiet calls get a hidden notification, private audio routing through AlarmAudioRouter, repeated
 * volume attenuation and possibly local voice playback. Normal calls get ordinary notifications
 * and CallActivity. Call callbacks and retries are posted to one main-looper Handler, and status
 * text for diagnostics is written to Prefs.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.InCallService;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

@SuppressWarnings("deprecation")
public class QuietInCallService extends InCallService {
    /**
     * Quiet calls use this channel, created with minimum importance, no sound, lights, badge or
     * vibration, and secret on the lock screen.
     */
    private static final String QUIET_CHANNEL = "alarm_call_hidden";
    private static final String CALL_CHANNEL = "phone_call_controls";
    private static final String INCOMING_CHANNEL = "incoming_calls";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a
     * newer service is not cleared by an older one.
     */
    private static volatile QuietInCallService current;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Per-call state; quiet is only ever set to true, so a call once judged an alarm stays quiet
     * until removed.
     */
    private final class Entry {
        final int id; final Call call; final String token; boolean quiet=false; boolean uiShown=false; String voiceSessionId="";
        /**
         * The policy is stamped with the entry's creation time; remaining() later gives how long a
         * deferred decision may still wait.
         */
        final CallScreenPolicy screenPolicy = new CallScreenPolicy(SystemClock.elapsedRealtime());
        /**
         * Kept as a field so the same Runnable instance can be cancelled with removeCallbacks
         * before being re-posted.
         */
        final Runnable metadataRetry;
        String lastUiStatus=""; final Call.Callback callback;
        /**
         * The token is a random UUID carried in intents and PendingIntents so actions are bound to
         * this exact call, not only to its reusable-looking id.
         */
        Entry(int id, Call call){this.id=id;this.call=call;token=UUID.randomUUID().toString();
            metadataRetry = () -> QuietInCallService.this.changed(Entry.this);
            callback=new Call.Callback(){@Override public void onStateChanged(Call c,int s){QuietInCallService.this.changed(Entry.this);}
            @Override public void onDetailsChanged(Call c,Call.Details d){QuietInCallService.this.changed(Entry.this);}
            @Override public void onPostDialWait(Call c,String r){QuietInCallService.this.changed(Entry.this);}
            @Override public void onConferenceableCallsChanged(Call c,List<Call>l){QuietInCallService.this.changed(Entry.this);}
            @Override public void onChildrenChanged(Call c,List<Call>l){QuietInCallService.this.changed(Entry.this);}
            @Override public void onParentChanged(Call c,Call p){QuietInCallService.this.changed(Entry.this);}};}}
    /**
     * Insertion order matters: voice selection and onBringToForeground iterate and pick the
     * earliest-added matching call.
     */
    private final LinkedHashMap<Call, Entry> entries = new LinkedHashMap<>();
    /**
     * Ids start at 1000 and grow by one per call; they serve as notification ids and as the base
     * of PendingIntent request codes.
     */
    private int nextId = 1000; private AlarmAudioRouter router; private boolean volumeApplied = false;
    private boolean volumeUserOverride = false;
    private AlarmVoiceController voicePlayer; private CallVolumeController volume; private int volumeAttempts=0;
    private boolean muted = false; private List<CallEndpoint> ordinaryEndpoints = Collections.emptyList();
    private final AlarmVoiceGate voiceGate = new AlarmVoiceGate(); private String voiceToken = "";

    /**
     * Returns a copy so callers cannot modify the list the service replaces on endpoint changes.
     */
    public List<CallEndpoint> ordinaryEndpoints(){return new ArrayList<>(ordinaryEndpoints);}
    public static QuietInCallService instance(){return current;}
    public static boolean managesAlarmCall(){
        QuietInCallService s=current; return s!=null && s.hasLiveAlarm();}
    public List<Call> callsSnapshot(){return new ArrayList<>(entries.keySet());}
    /**
     * Unknown or removed calls yield -1; tokenOf below yields an empty string in the same case.
     */
    public int idOf(Call call){Entry e=entries.get(call);return e==null?-1:e.id;}
    public Call callWithId(int id){for(Entry e:entries.values())if(e.id==id)return e.call;return null;}
    public String tokenOf(Call call){Entry e=entries.get(call);return e==null?"":e.token;}
    public boolean isQuiet(Call call){Entry e=entries.get(call);return e!=null&&e.quiet;}
    public boolean microphoneMuted(){return muted;}
    public String audioDescription(){CallAudioState s=getCallAudioState();return s==null?"Uscita audio in preparazione":CallAudioState.audioRouteToString(s.getRoute());}

    /**
     * Every state except disconnecting and disconnected counts as live, including ringing, dialing
     * and holding.
     */
    private boolean live(Call call){return call.getState()!=Call.STATE_DISCONNECTED&&call.getState()!=Call.STATE_DISCONNECTING;}
    private boolean hasLiveAlarm(){for(Entry e:entries.values())if(e.quiet&&live(e.call))return true;return false;}
    private boolean hasLiveOrdinary(){for(Entry e:entries.values())if(!e.quiet&&live(e.call))return true;return false;}
    /**
     * The router's callback clears the volume flags and attempt count and retries attenuation, so
     * a route change re-applies the volume from scratch.
     */
    @Override public void onCreate(){super.onCreate();current=this;volume=new CallVolumeController(this);router=new AlarmAudioRouter(this,main,()->{volumeApplied=false;volumeAttempts=0;main.removeCallbacks(volumeFallback);attenuate();}); channels(); Prefs.get(this).edit().putLong("callServiceStartedAt",System.currentTimeMillis()).apply();}
    /**
     * The old channel id is deleted first; a failure there is ignored so channel setup still
     * proceeds.
     */
    private void channels(){NotificationManager n=getSystemService(NotificationManager.class);NotificationChannel q=new NotificationChannel(QUIET_CHANNEL,L10n.literal(this,"Controlli chiamata di allarme"),NotificationManager.IMPORTANCE_MIN); try{n.deleteNotificationChannel("alarm_call_controls");}catch(RuntimeException ignored){}
        q.setSound(null,null);q.enableLights(false);q.setShowBadge(false);q.enableVibration(false); q.setLockscreenVisibility(Notification.VISIBILITY_SECRET); n.createNotificationChannel(q);
        NotificationChannel inc=new NotificationChannel(INCOMING_CHANNEL,L10n.literal(this,"Chiamate in arrivo"),NotificationManager.IMPORTANCE_HIGH); inc.setSound(null,null); inc.enableVibration(false); n.createNotificationChannel(inc);
        NotificationChannel c=new NotificationChannel(CALL_CHANNEL,L10n.literal(this,"Chiamate in corso"),NotificationManager.IMPORTANCE_LOW); c.setSound(null,null); c.enableVibration(false); n.createNotificationChannel(c);}

    /**
     * The entry is stored before its callback is registered and changed() runs, so the guard in
     * changed() passes; voiceCheck is then restarted so polling resumes for the new call.
     */
    @Override public void onCallAdded(Call call){super.onCallAdded(call); Prefs.get(this).edit().putLong("callServiceReceivedAt",System.currentTimeMillis()).putBoolean("callReceivedScreenOn",getSystemService(PowerManager.class).isInteractive()).apply(); Entry e=new Entry(nextId++,call);entries.put(call,e);call.registerCallback(e.callback,main);changed(e);
        main.removeCallbacks(voiceCheck); main.post(voiceCheck);}

    /**
     * Gathers marker inspection, liveness and direction, asks the entry's policy for a decision,
     * then applies its side effects: marking quiet, scheduling a metadata retry, or recording a
     * status.
     */
    private CallScreenPolicy.Decision classify(Entry e){
        AlarmCallMarker.Inspection result=AlarmCallMarker.inspect(this,e.call);
        Call.Details details=e.call.getDetails();
        // A call counts as incoming if it is ringing now or its details report an incoming
        // direction, so an answered incoming call still qualifies.
        boolean incomingState=e.call.getState()==Call.STATE_RINGING||
            (details!=null&&details.getCallDirection()==Call.Details.DIRECTION_INCOMING);
        CallScreenPolicy.Decision decision=e.screenPolicy.decide(
            SystemClock.elapsedRealtime(),live(e.call),incomingState,result.matched,result.candidate);
        // Runs only on the first QUIET decision: attempts are reset and attenuation is posted, and
        // the current voice session id is captured so voice plays only while that session stays
        // current.
        if(decision==CallScreenPolicy.Decision.QUIET&&!e.quiet){e.quiet=true;volumeAttempts=0;main.removeCallbacks(volumeFallback);
            main.post(volumeFallback);AlarmVoiceSession.Snapshot session=AlarmVoiceSession.snapshot();
            e.voiceSessionId=session==null?"":session.id;}
        // DEFER reschedules classification after the policy's remaining wait; removing first keeps
        // at most one pending retry per entry.
        if(decision==CallScreenPolicy.Decision.DEFER){
            uiStatus(e,"Verifica metadati della chiamata • "+result.reason);
            main.removeCallbacks(e.metadataRetry);
            main.postDelayed(e.metadataRetry,e.screenPolicy.remaining(SystemClock.elapsedRealtime()));
        }else{
            main.removeCallbacks(e.metadataRetry);
            if(decision==CallScreenPolicy.Decision.NORMAL)uiStatus(e,"Schermata ordinaria: "+result.reason);
        }
        return decision;
    }

    /**
     * Repeated identical messages for the same entry are skipped to avoid rewriting Prefs on every
     * callback.
     */
    private void uiStatus(Entry e,String message){
        if(message.equals(e.lastUiStatus))return; e.lastUiStatus=message;
        Prefs.get(this).edit().putString("callUiStatus",message).apply();}

    /**
     * Callbacks or retries can arrive after onCallRemoved, so entries no longer in the map are
     * ignored.
     */
    private void changed(Entry e){if(!entries.containsKey(e.call))return;CallScreenPolicy.Decision decision=classify(e);
        ensurePrivateAudio(); updateAlarmVoice();
        // An ended call loses its notification; the status changes only when no other alarm call
        // remains live, and maybeRestore returns early if one does.
        if(decision==CallScreenPolicy.Decision.ENDED){getSystemService(NotificationManager.class).cancel(e.id);
            if(e.quiet&&!hasLiveAlarm())uiStatus(e,"Chiamata di allarme terminata");
            maybeRestore();return;}
        // While deferred no notification or screen is shown, so an alarm call is not exposed
        // before it is identified.
        if(decision==CallScreenPolicy.Decision.DEFER)return;
        showNotification(e);
        // Quiet calls never open CallActivity; they only update status and re-apply routing and
        // attenuation.
        if(e.quiet){uiStatus(e,e.call.getState()==Call.STATE_SELECT_PHONE_ACCOUNT
                ?"Chiamata in attesa: seleziona una SIM dai controlli chiamata"
                :"Chiamata di allarme identificata • nessuna apertura automatica della schermata");
            ensurePrivateAudio();attenuate();}
        else if(!e.uiShown){e.uiShown=true;if(e.call.getState()!=Call.STATE_RINGING||
                !getSystemService(NotificationManager.class).areNotificationsEnabled())open(e,true);}}
    /**
     * Cleanup: the pending retry, callback and notification go first, then the voice gate forgets
     * this token so it cannot restart.
     */
    @Override public void onCallRemoved(Call call){Entry e=entries.remove(call);if(e!=null){main.removeCallbacks(e.metadataRetry);
        call.unregisterCallback(e.callback);getSystemService(NotificationManager.class).cancel(e.id);}updateAlarmVoice();if(e!=null)voiceGate.forget(e.token)
        ;super.onCallRemoved(call);if(e!=null&&e.quiet&&!hasLiveAlarm())
                Prefs.get(this).edit().putString("callUiStatus","Chiamata di allarme terminata").apply();
                // This runs on every removal; the preceding if covers only the status write, and
                // maybeRestore itself returns while an alarm is live.
                maybeRestore();if(hasLiveAlarm())ensurePrivateAudio();}

    /**
     * Request codes are id*10 plus 1 for ANSWER, 2 for END and 0 otherwise, e.g. id 1000 END gives
     * 10002; the data URI differs per token and action so the PendingIntents stay distinct.
     */
    private PendingIntent activity(Entry e,String action){Intent i=new Intent(this,CallActivity.class).setAction(action).putExtra("call_id",e.id).putExtra("call_token",e.token).setData(Uri.parse("soccorsi-call:"+e.token+":"+action)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);return PendingIntent.getActivity(this,e.id*10+("ANSWER".equals(action)?1:"END".equals(action)?2:0),i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    /**
     * Channel choice: quiet calls use the hidden channel, ringing normal calls the incoming
     * channel, and others the ongoing channel. Only ringing normal calls get a full-screen intent
     * and an answer action. Posting is skipped below API 33 only if permission is denied, and a
     * SecurityException is swallowed.
     */
    private void showNotification(Entry e){boolean ringing=e.call.getState()==Call.STATE_RINGING;Notification.Builder b=new Notification.Builder(this,e.quiet?QUIET_CHANNEL:(ringing?INCOMING_CHANNEL:CALL_CHANNEL)).setSmallIcon(R.drawable.shield).setCategory(Notification.CATEGORY_CALL).setOngoing(true).setOnlyAlertOnce(true).setVisibility(e.quiet?Notification.VISIBILITY_SECRET:Notification.VISIBILITY_PRIVATE).setContentTitle(L10n.literal(this,e.quiet?"Chiamata di allarme":ringing?"Chiamata in arrivo":"Telefonata")).setContentText(e.quiet?L10n.literal(this,stateLabel(e.call.getState())):displayNumber(this,e.call)+" · "+L10n.literal(this,stateLabel(e.call.getState()))).setContentIntent(activity(e,"OPEN"));if(e.quiet)b.setSound(null).setVibrate(new long[0]).setDefaults(0).setPriority(Notification.PRIORITY_MIN).setShowWhen(false).setLocalOnly(true);if(ringing&&!e.quiet){b.setFullScreenIntent(activity(e,"OPEN"),true);b.addAction(new Notification.Action.Builder(null,L10n.literal(this,"Rispondi"),activity(e,"ANSWER")).build());}b.addAction(new Notification.Action.Builder(null,L10n.literal(this,ringing?"Rifiuta":"Termina"),activity(e,"END")).build());try{if(android.os.Build.VERSION.SDK_INT<33||checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)getSystemService(NotificationManager.class).notify(e.id,b.build());}catch(SecurityException ignored){}}
    /**
     * Start failures are swallowed, leaving the notification as the only way in.
     */
    private void open(Entry e,boolean auto){try{startActivity(new Intent(this,CallActivity.class).putExtra("call_id",e.id).putExtra("call_token",e.token).putExtra("automatic_open",auto).addFlags(0x34000000));}catch(RuntimeException ignored){}}
    /**
     * Only the first live normal call is opened, and the loop stops there; quiet calls are
     * refreshed through changed() and never brought forward.
     */
    @Override public void onBringToForeground(boolean dialpad){for(Entry e:entries.values())
        if(live(e.call)){CallScreenPolicy.Decision decision=classify(e);
            if(decision==CallScreenPolicy.Decision.QUIET)changed(e);
            else if(decision==CallScreenPolicy.Decision.NORMAL){e.uiShown=true;open(e,false);return;}}}
    /**
     * The router is refreshed with current alarm and ordinary liveness before each event, so it
     * routes against the present set of calls.
     */
    @Override public void onCallAudioStateChanged(CallAudioState state){super.onCallAudioStateChanged(state);if(state!=null)muted=state.isMuted();if(router!=null){router.update(hasLiveAlarm(),hasLiveOrdinary());router.onCallAudioStateChanged(state);publishRoute();}}
    /**
     * A null list is stored as empty so later contains checks in userEndpoint do not fail.
     */
    @Override public void onAvailableCallEndpointsChanged(List<CallEndpoint> endpoints){super.onAvailableCallEndpointsChanged(endpoints);ordinaryEndpoints=endpoints==null?Collections.emptyList():new ArrayList<>(endpoints);
        if(router!=null){router.update(hasLiveAlarm(),hasLiveOrdinary());router.onAvailableCallEndpointsChanged(endpoints);publishRoute();}}
    @Override public void onCallEndpointChanged(CallEndpoint endpoint){super.onCallEndpointChanged(endpoint);if(router!=null){router.update(hasLiveAlarm(),hasLiveOrdinary());router.onCallEndpointChanged(endpoint);publishRoute();}}
    private void ensurePrivateAudio(){if(router!=null){router.update(hasLiveAlarm(),hasLiveOrdinary());publishRoute();}}
        /**
         * Polls voice eligibility every 250 ms and stops rescheduling once no entries remain;
         * onCallAdded restarts it.
         */
        private final Runnable voiceCheck=new Runnable(){@Override public void run(){updateAlarmVoice();
        if(!entries.isEmpty())main.postDelayed(this,250);}};
    /**
     * Eligibility needs a tracked quiet call that is active, a voice session still matching the
     * one captured at classification, and the local voice preference enabled.
     */
    private boolean voiceEligible(Entry entry){
        if(entry==null||!entries.containsKey(entry.call)||!entry.quiet||entry.call.getState()!=Call.STATE_ACTIVE
                ||!AlarmVoiceSession.current(entry.voiceSessionId))return false;
        boolean supported=LocalVoiceSupport.supported();
        // The preference defaults to whether local voice is supported on this device.
        if(!Prefs.get(this).getBoolean("localVoiceEnabled",supported))return false;
        // Any other live call disqualifies, so voice never plays while a second call exists.
        for(Entry other:entries.values())if(other!=entry&&live(other.call))return false;
        Call.Details details=entry.call.getDetails();
        // Only a single outgoing, non-conference, local call on a device with voice support qualifies
        return supported&&details!=null&&details.getCallDirection()==Call.Details.DIRECTION_OUTGOING
                &&!details.hasProperty(Call.Details.PROPERTY_CONFERENCE)
                &&!details.hasProperty(Call.Details.PROPERTY_IS_EXTERNAL_CALL)
                &&entry.call.getParent()==null&&entry.call.getChildren().isEmpty();
    }
    /**
     * Picks the first eligible entry in insertion order and lets the gate decide from its token
     * whether to stop the old player or start a new one.
     */
    private void updateAlarmVoice(){
        Entry selected=null;for(Entry entry:entries.values())if(voiceEligible(entry)){selected=entry;break;}
        String selectedToken=selected==null?null:selected.token;
        AlarmVoiceGate.Decision decision=voiceGate.update(selectedToken);
        if(decision.stop&&voicePlayer!=null){voicePlayer.close();voicePlayer=null;voiceToken="";
            Prefs.get(this).edit().putString("localVoiceStatus","Vocale fermato: chiamata o allarme cambiati").apply();}
        // The completion callback clears the player only if its token is still the current one, so
        // a late finish from an older player cannot drop a newer player.
        if(decision.start){final Entry target=selected;final String token=selected.token;voiceToken=token;
            voicePlayer=new AlarmVoiceController(this,()->voiceEligible(target),()->{
                voiceGate.finished(token);if(token.equals(voiceToken)){voicePlayer=null;voiceToken="";}});
            voicePlayer.start();}
    }
    private void publishRoute(){if(router!=null)Prefs.get(this).edit().putString("callRouteStatus",router.diagnostic()).apply();}
    /**
     * Kept as one instance so every reschedule can cancel the previous post first.
     */
    private final Runnable volumeFallback=this::attenuate;
    /**
     * Attenuation applies only while an alarm call is live, no ordinary call is live, and neither
     * a prior success nor a user override is recorded.
     */
    private void attenuate(){if(volumeApplied||volumeUserOverride||!hasLiveAlarm()||hasLiveOrdinary())return;
        // While the router is still choosing a route, the attempt is delayed 300 ms without
        // counting against the retry limit.
        if(router!=null&&router.isResolvingRoute()){main.removeCallbacks(volumeFallback);main.postDelayed(volumeFallback,300);return;}
        try{if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permesso stato telefonico revocato");
            // If the system reports no active call, retries continue every 300 ms; counting from
            // zero, the 15th failed check stops retrying and records a status instead.
            if(!getSystemService(TelecomManager.class).isInCall()){if(++volumeAttempts<15){
                main.removeCallbacks(volumeFallback); main.postDelayed(volumeFallback,300);}
                else Prefs.get(this).edit().putString("callAudioStatus","Volume non ancora applicato: chiamata non osservata attiva dal sistema").apply();return;}}
        catch(RuntimeException ex){Prefs.get(this).edit().putString("callAudioStatus","Volume non verificabile: controlla i permessi del telefono").apply();return;}
        // If a change was pending before begin() and none is pending after it while the target was
        // not reached, the user is taken to have changed the volume and attenuation stops.
        boolean manuallyChangedBeforeCommand=volume.hasPending();
        String status=volume.begin(); boolean target=false;
        // The target is met when the voice-call stream is at or below
        // OnePlusVoiceOption.volumeTarget(1, stream minimum); any failure leaves it unmet.
        try{AudioManager audio=getSystemService(AudioManager.class);target=audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)<=OnePlusVoiceOption.volumeTarget(1,audio.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL));}catch(RuntimeException ignored){}
        if(manuallyChangedBeforeCommand&&!volume.hasPending()&&!target)volumeUserOverride=true;
        volumeApplied=target||volumeUserOverride;
        // The same attempt counter caps post-command retries, so both retry paths together stop
        // after 15 attempts.
        if(!volumeApplied&&++volumeAttempts<15){
            main.removeCallbacks(volumeFallback); main.postDelayed(volumeFallback,300);}
        // The status combines the route hint, the measured level such as 3/7, and the controller's
        // message.
        CallAudioState state=getCallAudioState();String route="";
        try{AudioManager audio=getSystemService(AudioManager.class);route="Volume rilevato "+audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)+"/"+audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)+". ";}catch(RuntimeException ignored){}
        String path=state!=null&&state.getRoute()==CallAudioState.ROUTE_EARPIECE?"Auricolare telefonico selezionato. ":"Uscita audio da verificare sul telefono. ";
        Prefs.get(this).edit().putString("callAudioStatus",path+route+status).apply();}
    /**
     * Only after the last alarm call is gone: the router is switched out of alarm mode, volume
     * state is reset, and the volume is restored now and again after 500 ms in case a change was
     * still pending.
     */
    private void maybeRestore(){if(hasLiveAlarm())return;
        if(router!=null){router.update(false,hasLiveOrdinary());publishRoute();}
        volumeUserOverride=false;volumeApplied=false;volumeAttempts=0;main.removeCallbacks(volumeFallback);
        if(volume.hasPending())Prefs.get(this).edit().putString("callAudioStatus",volume.restoreIfOwned()).apply();
        main.postDelayed(()->{if(!hasLiveAlarm()&&volume.hasPending())Prefs.get(this).edit().putString("callAudioStatus",volume.restoreIfOwned()).apply();},500);}
    /**
     * User audio controls are ignored while an alarm call is live, so the call screen cannot undo
     * private routing.
     */
    public void userToggleMute(){if(hasLiveAlarm())return;setMuted(!muted);}
    public void userSpeaker(boolean enabled){if(hasLiveAlarm())return;setAudioRoute(enabled?CallAudioState.ROUTE_SPEAKER:CallAudioState.ROUTE_WIRED_OR_EARPIECE);}
    /**
     * A route is applied only if it appears among the routes in the current supported mask.
     */
    public void userAudioRoute(int route){if(hasLiveAlarm())return;CallAudioState state=getCallAudioState();if(state!=null&&PhoneAudioRoutes.available(state.getSupportedRouteMask()).contains(route))setAudioRoute(route);}
    /**
     * The callback receives false at once below API 34, during an alarm, or for an endpoint not in
     * the latest list; otherwise it reports the system's outcome on the main executor.
     */
    public void userEndpoint(CallEndpoint endpoint,Consumer<Boolean> completed){if(Build.VERSION.SDK_INT<34||hasLiveAlarm()||!ordinaryEndpoints.contains(endpoint)){completed.accept(false);return;}  requestCallEndpointChange(endpoint,getMainExecutor(),new OutcomeReceiver<Void,CallEndpointException>(){@Override public void onResult(Void result){completed.accept(true);}@Override public void onError(CallEndpointException error){completed.accept(false);}});}
    /**
     * Returns the raw number only when presentation is allowed and a handle exists; displayNumber
     * applies the same rule but localizes the fallback text.
     */
    public static String number(Call call){Call.Details d=call.getDetails();return d==null||d.getHandlePresentation()!=TelecomManager.PRESENTATION_ALLOWED||d.getHandle()==null?"Numero riservato o non disponibile":d.getHandle().getSchemeSpecificPart();}
    public static String displayNumber(Context c,Call call){Call.Details d=call.getDetails();return d==null||d.getHandlePresentation()!=TelecomManager.PRESENTATION_ALLOWED||d.getHandle()==null?L10n.literal(c,"Numero riservato o non disponibile"):d.getHandle().getSchemeSpecificPart();}
    /**
     * Any other state, such as connecting or new, falls through to the default label.
     */
    public static String stateLabel(int s){switch(s){case Call.STATE_DIALING:return"Chiamata in uscita"; case Call.STATE_RINGING:return"In arrivo"; case Call.STATE_HOLDING:return"In attesa"; case Call.STATE_ACTIVE:return"Connessa"; case Call.STATE_DISCONNECTED:return"Terminata"; case Call.STATE_SELECT_PHONE_ACCOUNT:return"Seleziona SIM per avviare"; case Call.STATE_DISCONNECTING:return"Chiusura in corso"; default:return"Connessione in corso";}}
    /**
     * Shutdown stops voice, detaches and clears every call, closes the router and drops all
     * pending posts before restoring any volume change still owned by the controller.
     */
    @Override public void onDestroy(){ if(voicePlayer!=null){voicePlayer.close();voicePlayer=null;} for(Entry e:entries.values()){e.call.unregisterCallback(e.callback);getSystemService(NotificationManager.class).cancel(e.id);}entries.clear();if(router!=null)router.close();main.removeCallbacksAndMessages(null); if(current==this)current=null;if(volume!=null&&volume.hasPending())volume.restoreIfOwned();super.onDestroy();}
}
