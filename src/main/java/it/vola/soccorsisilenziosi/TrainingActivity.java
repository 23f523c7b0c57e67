/*
 * Runs the voice enrollment and practice screen. Pressing start launches ProtectionService in the
 * foreground with an ENROLL or PRACTICE action. From then on a main-thread loop re-reads
 * ProtectionService's static fields and the stored preferences every 400 ms to redraw the
 * microphone bar, the status and the instructions. onResume starts that loop and onPause stops it,
 * and a language change since creation rebuilds the activity. Ending writes a fresh random token
 * to preferences and hands the same string to MainActivity.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class TrainingActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The runnable re-posts itself after each render, so it keeps running until onPause removes
     * every pending copy with removeCallbacks.
     */
    private final Runnable refresh = new Runnable() { public void run() { render(); handler.postDelayed(this, 400); } };
    private TextView status, description, microphone; private Button start, finish; private ProgressBar level;
    /**
     * enroll comes from the launching intent and picks enrollment or practice wording and action.
     * started becomes true only in begin and is carried across recreation through the saved state.
     */
    private boolean enroll, started = false;
    private String renderedLanguage;

    /**
     * The base context is wrapped by L10n before anything is inflated, so resources and strings
     * resolve in the app's chosen language.
     */
    protected void attachBaseContext(Context base) { super.attachBaseContext(L10n.wrap(base)); }

    /**
     * FLAG_SECURE blocks screenshots and blanks the task preview while this screen is shown.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Kept so onResume can detect a language switch made elsewhere and recreate the screen.
        renderedLanguage = L10n.language(this);
        enroll = getIntent().getBooleanExtra("enroll", false); if (b != null) started = b.getBoolean("started");
        LinearLayout root = UiKit.card(UiKit.screen(this));
        text(root, L10n.literal(this, enroll ? "Registra la tua voce" : "Esercitazione"), 26);
        description = text(root, "", 21); description.setTextColor(UiKit.TEXT); status=text(root, "", 17); status.setTextColor(UiKit.TEAL); microphone=text(root,"",16);
        level=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); level.setMax(100);
        level.setProgressTintList(ColorStateList.valueOf(UiKit.TEAL)); level.setProgressBackgroundTintList(ColorStateList.valueOf(UiKit.EDGE)); level.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams levelParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,UiKit.dp(this,8)); levelParams.topMargin=UiKit.dp(this,8); levelParams.bottomMargin=UiKit.dp(this,20); root.addView(level,levelParams);
        start = button(root, L10n.literal(this, enroll?"Avvia registrazione":"Avvia esercitazione"), this::begin, true); finish = button(root, L10n.literal(this, "Termina e riprendi protezione"), this::end, true);
        text(root, L10n.literal(this, "Durante la registrazione e la prova non vengono inviati SMS o chiamate. Il microfono rimane in ascolto. Dopo 5 minuti la prova si sospende: premi Termina e riprendi per tornare alla protezione."), 15);
        // autoStart is honoured only on a fresh creation (no saved bundle), so rotation or
        // recreation does not start the service a second time.
        if (b == null && getIntent().getBooleanExtra("autoStart", false)) begin();
    }
    private TextView text(LinearLayout r,String t,int s){TextView v=UiKit.text(r,"",s); v.setText(t); return v;}
    private Button button(LinearLayout r,String t,Runnable a){return button(r,t,a,false);}
    private Button button(LinearLayout r,String t,Runnable a,boolean p){Button b=UiKit.button(r,"",a,p,false); b.setText(t); return b;}
    /**
     * True only when ProtectionPermissions reports an empty missing list, using this activity's
     * grant check for each permission it asks about.
     */
    private boolean permissions(){return ProtectionPermissions.missing(permission->checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED).isEmpty();}
    /**
     * If setup is unfinished or a permission is missing, the user is sent back to MainActivity and
     * this screen closes. Otherwise it sets enabled, starts the service with the mode's action and
     * renders at once rather than waiting for the next tick.
     */
    private void begin(){ if(!Prefs.get(this).getBoolean("configured",false)||!permissions()){Toast.makeText(this, L10n.literal(this, "Completa configurazione e permessi nella schermata iniziale."), Toast.LENGTH_LONG).show(); startActivity(new Intent(this,MainActivity.class)); finish(); return;} started=true; Prefs.get(this).edit().putBoolean("enabled",true).apply(); startForegroundService(new Intent(this,ProtectionService.class).setAction(enroll?"it.vola.soccorsisilenziosi.ENROLL":"it.vola.soccorsisilenziosi.PRACTICE")); render(); }
    private void render(){
        // Audio counts as recent only while the service runs, a timestamp exists (above 0) and it
        // is under 5000 ms old. For example, lastAudioAt 10000 with elapsedRealtime 14000 gives
        // age 4000, which is recent; at 16000 it is not.
        long age=SystemClock.elapsedRealtime()-ProtectionService.lastAudioAt; boolean recent=ProtectionService.running&&ProtectionService.lastAudioAt>0&&age<5000;
        // The bar is clamped to 0..100, so a level of 130 shows as 100 and a negative one as 0.
        level.setProgress(recent?Math.max(0,Math.min(100,ProtectionService.microphoneLevel)):0);
        microphone.setText((recent?L10n.literal(this, "Microfono riceve audio: ")+ProtectionService.microphoneLevel+" / 100":(L10n.literal(this, "Microfono: in preparazione o senza nuovi dati")))+"\n"+L10n.text(this,PrivateDisplay.text(this,Prefs.get(this).getString("recognitionStatus",""))));
        // A session counts as active when the service runs and sessionMode is ENROLL or starts
        // with PRACTICE. Start is hidden while active, and finish shows once this screen started a
        // session or one is active. With neither, only the intro text is shown and status is
        // cleared.
        String m=Prefs.get(this).getString("sessionMode",""); boolean active=ProtectionService.running&&(m.equals("ENROLL")||m.startsWith("PRACTICE")); start.setVisibility(active?View.GONE:View.VISIBLE); finish.setVisibility((started||active)?View.VISIBLE:View.GONE); if(!started&&!active){description.setText(L10n.literal(this, enroll?"Registra tre campioni della stessa voce. Poi farai una prova guidata.":"Prova a ricordare il codice e a completare la sequenza. Premi Avvia: da quel momento la prova non invia chiamate o SMS.")); status.setText(""); return;}
        // A stored status is shown once a session exists, defaulting to the preparation text. If
        // the service has stopped, the mode switch below is skipped.
        status.setText(L10n.text(this,PrivateDisplay.text(this,Prefs.get(this).getString("status","Preparazione…")))); if(!ProtectionService.running){description.setText(L10n.literal(this, "La prova non è attiva. Premi Avvia per riprovare.")); return;}
        // Picks the instruction text from sessionMode. Enrollment shows the stored enrollCount
        // against 3 samples, and unknown or empty modes fall to the default prompt.
        switch(m){case"ENROLL":description.setText(L10n.literal(this, "Pronuncia il codice a memoria. Aspetta la conferma prima di ripetere. Campioni: ")+Prefs.get(this).getInt("enrollCount",0)+L10n.literal(this, "/3. Usa la tua voce naturale, senza altre persone che parlano."));break;case"PRACTICE_CODE":description.setText(L10n.literal(this, "Pronuncia il codice a memoria. Puoi bloccare lo schermo: la prova resta senza invii."));break;case"PRACTICE_DANGER":description.setText(L10n.literal(this, "Codice confermato. Prosegui con una frase di pericolo prevista; le espressioni restano nascoste. In esercitazione non partono chiamate o SMS."));break;case"PRACTICE_DONE":description.setText(L10n.literal(this, "Prova completata. Il prossimo promemoria è tra 15 giorni. Premi Termina e riprendi protezione."));break;case"PAUSED":description.setText(L10n.literal(this, "Prova sospesa. Nessuna chiamata o SMS dalla prova. Premi Avvia per ricominciare oppure Termina e riprendi."));break;case"NEED_PRACTICE":description.setText(L10n.literal(this, "Voce registrata. Premi Avvia esercitazione e completala prima di attivare la protezione."));break;case"LIVE":description.setText(L10n.literal(this, "La modalità di prova non è attiva. La protezione ordinaria può chiamare il numero configurato. Premi Avvia per esercitarti senza invii."));break;default:description.setText(L10n.literal(this, "Preparazione o registrazione vocale necessaria. Premi Avvia."));}
    }
    /**
     * The same new UUID goes into the trainingReturnToken preference and the resumeAfterTraining
     * extra before this screen closes.
     */
    private void end(){String resumeToken=UUID.randomUUID().toString();Prefs.get(this).edit().putString("trainingReturnToken",resumeToken).apply();startActivity(new Intent(this,MainActivity.class).putExtra("resumeAfterTraining",resumeToken));finish();}
    /**
     * Back runs end once a session was started here, otherwise it behaves normally. On resume a
     * changed language triggers recreate and returns before posting the refresh loop.
     */
    @Override public void onBackPressed(){ if(started)end(); else super.onBackPressed();} @Override protected void onSaveInstanceState(Bundle o){o.putBoolean("started",started);super.onSaveInstanceState(o);} @Override protected void onResume(){super.onResume();if(!L10n.language(this).equals(renderedLanguage)){recreate();return;}handler.post(refresh);} @Override protected void onPause(){handler.removeCallbacks(refresh);super.onPause();}
}
