/*
 * Builds a two-page dashboard in code inside the host activity: a protection home page and a
 * settings page, each in its own scroll view, with a bottom tab bar that chooses which one is
 * visible. The constructor creates every view and keeps the ones that change later in fields.
 * refresh reads shared preferences, ProtectionService's static fields, licence state and assistant
 * state to rewrite the hero title, subtitle, action label, contact numbers and security word. save
 * and restore carry the selected tab and both scroll offsets through a Bundle. Icons come from one
 * static routine that draws on a 24-unit grid, used by both the Glyph view and GlyphDrawable.
 */
package it.vola.soccorsisilenziosi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

final class DashboardUi {
    private final Activity activity;
    final LinearLayout shell;
    final LinearLayout home;
    final LinearLayout settingsContent;
    /**
     * Views kept as fields because refresh, refreshSecret or attachMute update or place them after
     * construction; the rest of the layout is built once and never touched again.
     */
    private final TextView title, subtitle; final Button action; private final Switch mute; private final TextView secret; private final Button reveal; private final Button stopAlarm;
    /**
     * Index of the visible page, 0 for home and 1 for settings; select clamps it to that range.
     */
    private int selected;
    /**
     * Both arrays are indexed by page: entry 0 is home and entry 1 is settings, matching the order
     * of the tab labels.
     */
    private final ScrollView[] scrolls = new ScrollView[2];
    private final LinearLayout[] tabs = new LinearLayout[2];
    /**
     * Stays filled with nulls until addContactRows runs, so refresh skips contact numbers when
     * that method was never called.
     */
    private final TextView[] contactNumbers = new TextView[2];
    /**
     * primary runs when the main action button is tapped and stopSupport when the stop button is
     * tapped.
     */
    DashboardUi(Activity host, Runnable primary, Runnable settings, Runnable stopSupport){
        activity=host;
        host.getWindow().setStatusBarColor(UiKit.INK);
        host.getWindow().setNavigationBarColor(UiKit.INK);
        // The light-bar flags make the system icons dark so they stay readable over the
        // INK-coloured bars.
        host.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        shell=new LinearLayout(host);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(UiKit.INK);
        shell.setLayoutDirection(L10n.isRtl(host)?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
        FrameLayout pages=new FrameLayout(host);
        // A height of 0 with weight 1 lets the pages take all the height left over after the tab
        // bar that is added below them.
        shell.addView(pages,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout[] roots=new LinearLayout[2];
        // Builds the two pages the same way; roots[0] becomes the home column and roots[1] the
        // settings page.
        for(int i=0;i<2;i++){
            scrolls[i]=new ScrollView(host);
            // fillViewport stretches short content to the full page height, and turning off
            // padding clipping lets content scroll under the padding.
            scrolls[i].setFillViewport(true);
            scrolls[i].setClipToPadding(false);
            roots[i]=new LinearLayout(host);
            roots[i].setOrientation(LinearLayout.VERTICAL);
            roots[i].setPadding(dp(16),dp(10),dp(16),dp(16));
            scrolls[i].addView(roots[i],new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
            pages.addView(scrolls[i],new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        }
        home=roots[0]; LinearLayout settingsPage=roots[1];
        settingsContent=UiKit.section(settingsPage,"Impostazioni",false);
        PreferencesUi.styleSection(settingsContent);
        CompanionHeader.add(home);

        TextView ready=UiKit.text(home,"La tua voce chiede aiuto",17);
        ready.setGravity(Gravity.CENTER);
        ready.setPadding(0,0,0,dp(10));
        ready.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        ModernUi.header(ready);

        LinearLayout hero=UiKit.card(home);
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(14),dp(12),dp(14),dp(12));
        hero.setBackground(gradient());
        BrandMark mark=new BrandMark(host);
        hero.addView(mark,new LinearLayout.LayoutParams(dp(58),dp(58)));
        LinearLayout heroText=new LinearLayout(host);
        heroText.setOrientation(LinearLayout.VERTICAL);
        heroText.setPadding(dp(12),0,0,0);
        hero.addView(heroText,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        title=UiKit.text(heroText,"Protezione da configurare",22);
        title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        title.setTextColor(0xFF102B53);
        title.setPadding(0,0,0,dp(3));
        subtitle=UiKit.text(heroText,"Configura la protezione",14);
        subtitle.setTextColor(0xFF102B53);
        subtitle.setPadding(0,0,0,0);
        mute=new Switch(host);
        UiKit.choice(mute);
        mute.setId(R.id.assistant_output_mute);
        mute.setText(R.string.assistant_output_mute_label);
        mute.setContentDescription(host.getString(R.string.assistant_output_mute_description));
        // Starts from the stored mute state, and refresh sets it again from the same source each
        // time it runs.
        mute.setChecked(GuideVoice.muted(host));
        mute.setSwitchPadding(dp(12));
        mute.setPadding(dp(14),dp(4),dp(14),dp(4));
        mute.setBackground(UiKit.surface(host,UiKit.CARD,UiKit.EDGE,14));
        mute.setOnCheckedChangeListener((button,muted)-> {
            // Ignores change events whose value already matches the stored one, so only real user
            // toggles give haptic feedback and write the setting.
            if(muted==GuideVoice.muted(host)) return;
            button.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            GuideVoice.setMuted(host,muted);
        });
        LinearLayout stateSecret=UiKit.card(home);
        // This card is also passed to ModernUi.tagSecret, which can style or find it later.
        ModernUi.tagSecret(stateSecret);
        stateSecret.setPadding(dp(12),dp(8),dp(12),dp(8));
        UiKit.text(stateSecret,"Parola di sicurezza",21).setGravity(Gravity.START);
        LinearLayout secretRow=new LinearLayout(host);
        secretRow.setGravity(Gravity.CENTER_VERTICAL);
        secretRow.setPadding(dp(14),dp(3),dp(4),dp(3));
        secretRow.setBackground(UiKit.surface(host,UiKit.CARD,UiKit.EDGE,14));
        stateSecret.addView(secretRow,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        secret=new TextView(host);
        secret.setTextColor(UiKit.TEXT);
        secret.setTextSize(24f);
        secret.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        // Forced left-to-right so the code keeps its character order when the shell uses a
        // right-to-left layout.
        secret.setTextDirection(View.TEXT_DIRECTION_LTR);
        secretRow.addView(secret,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        reveal=new Button(host);
        reveal.setAllCaps(false); reveal.setTextSize(14f); reveal.setTextColor(UiKit.TEXT);
        reveal.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        reveal.setMinWidth(0);
        reveal.setMinimumWidth(0);
        reveal.setMinimumHeight(dp(48));
        reveal.setPadding(dp(12),dp(6),dp(12),dp(6));
        reveal.setBackground(UiKit.touch(host,UiKit.CARD,UiKit.EDGE,12,false));
        reveal.setStateListAnimator(null);
        // Flips the codeHidden flag and redraws at once; apply updates the in-memory preferences
        // straight away, so refreshSecret already reads the new value.
        UiKit.onTap(reveal,()->{Prefs.get(host).edit().putBoolean("codeHidden",!codeHidden()).apply();refreshSecret();});
        secretRow.addView(reveal,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        // The route line is built and styled but handed to ModernUi.hide.
        TextView route=UiKit.text(home,"Codice → Analisi → Allarme",18); ModernUi.hide(route);route.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        route.setGravity(Gravity.CENTER);
        route.setPadding(dp(10),dp(9),dp(10),dp(9));
        route.setBackground(UiKit.surface(host,UiKit.LILAC,0,14));
        ModernUi.video(host,home);
        action=UiKit.button(home,"Configura la protezione",primary,true,false);
        stopAlarm=UiKit.button(home,"Ferma allarme e invii posizione",stopSupport,false,true);
        // The stop button is shown in every state, and refresh sets it visible again.
        stopAlarm.setVisibility(View.VISIBLE);

        LinearLayout nav=new LinearLayout(host);
        nav.setPadding(dp(8),dp(7),dp(8),dp(8));
        nav.setBackground(UiKit.surface(host,UiKit.CARD,UiKit.EDGE,0));
        shell.addView(nav,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        String[] names={"Protezione","Impostazioni"}, icons={"shield","settings"};
        // Each tab is a vertical icon-plus-label item with equal weight. A tap calls select with
        // the index captured for that item, and its content description is the localised tab name
        // for screen readers.
        for(int i=0;i<2;i++){final int index=i;LinearLayout item=new LinearLayout(host);item.setOrientation(LinearLayout.VERTICAL);item.setGravity(Gravity.CENTER);item.setPadding(dp(4),dp(5),dp(4),dp(5));tabs[i]=item;icon(item,icons[i],UiKit.TEXT,26);TextView tabLabel=UiKit.text(item,names[i],13);tabLabel.setGravity(Gravity.CENTER);tabLabel.setTextColor(UiKit.TEXT);tabLabel.setPadding(0,dp(3),0,0);nav.addView(item,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));UiKit.onTap(item,()->select(index));item.setFocusable(true);item.setContentDescription(L10n.text(host,names[i]));}
        host.setContentView(shell);
        ModernUi.frame(host);
        // On API 35 and later, the shell is padded by the system-bar and keyboard insets so the
        // pages and tab bar are not drawn under the bars or the keyboard.
        if(Build.VERSION.SDK_INT>=35){shell.setOnApplyWindowInsetsListener((v,insets)->{Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime());v.setPadding(bars.left,bars.top,bars.right,bars.bottom);return insets;});}
        // Opens on the home page and fills the security-word row before the first refresh.
        select(0); refreshSecret();
    }

    /**
     * Out-of-range indexes are clamped, not rejected: 5 selects settings and -3 selects home. The
     * page that is not selected is set to GONE, and each tab's background and selected state mark
     * the current one.
     */
    void select(int index) {
        selected = Math.max(0,Math.min(1,index));
        for (int i=0;i<2;i++) {
            scrolls[i].setVisibility(i==selected?View.VISIBLE:View.GONE);
            tabs[i].setBackground(UiKit.touch(activity,i==selected?UiKit.LILAC:UiKit.CARD,0,12,false));
            tabs[i].setSelected(i==selected);
        }
    }

    int selected(){return selected;}

    /**
     * Stores the tab under dashboardTab and each page's vertical offset under dashboardScroll0 and
     * dashboardScroll1.
     */
    void save(Bundle bundle){bundle.putInt("dashboardTab",selected);for(int i=0;i<2;i++)bundle.putInt("dashboardScroll"+i,scrolls[i].getScrollY());}
    /**
     * Scrolling is deferred with post so it runs after the pending layout. Before layout the
     * content has no height, and the scroll position would be clamped to zero. Missing keys fall
     * back to home and offset 0.
     */
    void restore(Bundle bundle){select(bundle.getInt("dashboardTab",0));for(int i=0;i<2;i++){final int index=i;scrolls[i].post(()->scrolls[index].scrollTo(0,bundle.getInt("dashboardScroll"+index,0)));}}

    /**
     * Does not change the hidden flag; it only redraws the row from the stored preferences.
     */
    void hideSecret(){refreshSecret();}

    private boolean codeHidden(){return Prefs.get(activity).getBoolean("codeHidden",false);}

    /**
     * An empty code shows the localised "Da configurare" whatever the hidden flag says. Otherwise
     * a hidden code is shown as the same seven dots for any code length. The button label and its
     * description always describe the opposite action.
     */
    private void refreshSecret(){SharedPreferences prefs=Prefs.get(activity);String code=prefs.getString("code","");boolean hidden=codeHidden();
        secret.setText(code.isEmpty()?L10n.text(activity,"Da configurare"):hidden?"•••••••":code);
        reveal.setText(L10n.text(activity,hidden?"Mostra":"Nascondi"));
        reveal.setContentDescription(L10n.text(activity,hidden?"Mostra il codice":"Nascondi il codice"));}

    /**
     * speech is true only if audio was seen in the last 15 seconds. For example, lastAudioAt
     * 100000 and a clock of 110000 give 10000, which is under 15000, so speech is true; a
     * lastAudioAt of 0 means no audio was seen.
     */
    void refresh(String statusText){String displayStatus=PrivateDisplay.text(activity,statusText);SharedPreferences prefs=Prefs.get(activity);boolean configured=prefs.getBoolean("configured",false),enabled=prefs.getBoolean("enabled",false),armed=ProtectionService.running,trigger=prefs.getBoolean("positionTrackingActive",false),speech=ProtectionService.lastAudioAt>0&&SystemClock.elapsedRealtime()-ProtectionService.lastAudioAt<15000;
        // HomeState turns the flags, session mode and privacy-filtered status into a phase title.
        // The checks below then override it in order.
        String phase=HomeState.title(configured,enabled,armed,trigger,speech,prefs.getString("sessionMode",""),displayStatus);
        // These two phases replace the raw status with a hint about what the user should do next.
        if(phase.equals("Protezione da configurare"))displayStatus="Completa la configurazione per iniziare";
        else if(phase.equals("Protezione sospesa"))displayStatus="Tocca Riprendi la protezione per riattivarla";
        // A licence that is not allowed overrides the phase. An active assistant session is
        // checked after it and wins over everything, including the licence message.
        if(!LicenseClient.allowed(activity)){phase="Protezione non disponibile";displayStatus=LicenseClient.status(activity);}
        if(AssistantSession.active()){phase="Dialogo con H24";displayStatus="Rilevamento vocale sospeso durante il dialogo";}
        // In the active phase the subtitle is a fixed waiting prompt instead of the status text.
        title.setText(L10n.text(activity,phase));subtitle.setText(L10n.text(activity,phase.equals("Protezione attiva")?"In attesa della parola di sicurezza":displayStatus));
        // Label choice: not configured gives the configure label, configured and enabled gives
        // suspend, and configured but disabled gives resume.
        action.setText(L10n.text(activity,!configured?"Configura la protezione":enabled?"Sospendi protezione":"Riprendi la protezione"));
        stopAlarm.setVisibility(View.VISIBLE);
        mute.setChecked(GuideVoice.muted(activity));
        // Row 0 reads the phone key and row 1 reads phone2. An empty number shows the same
        // placeholder as the security word.
        for(int i=0;i<2;i++)if(contactNumbers[i]!=null){String number=prefs.getString(i==0?"phone":"phone2","");
            contactNumbers[i].setText(number.isEmpty()?L10n.text(activity,"Da configurare"):number);}
        refreshSecret();}

    /**
     * Adds a card with two contact rows to the given section. Each row has a person icon, a name
     * and a number, plus call and message buttons, and a one-dp divider goes after the first row
     * only. This also fills contactNumbers, so refresh can show the numbers.
     */
    void addContactRows(LinearLayout section){Activity host=activity;LinearLayout card=UiKit.card(section); card.setPadding(dp(12),dp(6),dp(12),dp(6));for(int i=0;i<2;i++){final int contact=i;LinearLayout row=new LinearLayout(host);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,dp(3),0,dp(3));card.addView(row,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));icon(row,"person",UiKit.TEXT,30);
        LinearLayout text=new LinearLayout(host);text.setOrientation(LinearLayout.VERTICAL);text.setPadding(dp(10),0,dp(6),0);row.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));TextView name=UiKit.text(text,contact==0?"Contatto 1":"Contatto 2",17);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);name.setPadding(0,0,0,dp(3));contactNumbers[i]=UiKit.text(text,"Da configurare",12);contactNumbers[i].setPadding(0,0,0,0);contactNumbers[i].setTextDirection(View.TEXT_DIRECTION_LTR);
        iconButton(row,"call",()->manualContact(contact,false));iconButton(row,"message",()->manualContact(contact,true));if(i==0){View line=new View(host);line.setBackgroundColor(UiKit.EDGE);card.addView(line,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(1)));}}}

    /**
     * With no stored number it shows a short toast and stops. ACTION_DIAL only opens the dialer
     * with the number filled in, and ACTION_SENDTO with smsto opens a message draft. If no app can
     * handle the intent, a longer toast is shown instead of the app crashing.
     */
    private void manualContact(int contact,boolean message){SharedPreferences prefs=Prefs.get(activity);String number=prefs.getString(contact==0?"phone":"phone2","");if(number.isEmpty()){Toast.makeText(activity,L10n.text(activity,"Da configurare"),Toast.LENGTH_SHORT).show();return;}Intent intent=new Intent(message?Intent.ACTION_SENDTO:Intent.ACTION_DIAL,Uri.fromParts(message?"smsto":"tel",number,null));try{activity.startActivity(intent);}catch(ActivityNotFoundException exception){Toast.makeText(activity,L10n.text(activity,"Funzione non disponibile"),Toast.LENGTH_LONG).show();}}

    /**
     * Converts density-independent pixels to pixels for this activity through UiKit.
     */
    private int dp(int value){return UiKit.dp(activity,value);}
    /**
     * Light-blue diagonal gradient from top-left to bottom-right with 20dp rounded corners, used
     * as the hero card background.
     */
    private GradientDrawable gradient(){Color.rgb(20,51,116);Color.rgb(10,32,86);GradientDrawable value=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFFE3F4FF,0xFFAEDBFF});value.setCornerRadius(dp(20));return value;}
    private void icon(LinearLayout parent,String kind,int color,int size){Glyph glyph=new Glyph(activity,kind,color);parent.addView(glyph,new LinearLayout.LayoutParams(dp(size),dp(size)));}
    /**
     * Icon-only button with a 48dp square touch target and a 7dp start margin. Its content
     * description comes from the kind: call opens the dial pad and any other kind opens a message.
     */
    private Button iconButton(LinearLayout parent,String kind,Runnable action){Button button=new Button(activity);button.setAllCaps(false);button.setMinWidth(0);button.setMinimumWidth(0);button.setMinimumHeight(dp(48));button.setPadding(dp(11),dp(11),dp(11),dp(11));button.setBackground(UiKit.touch(activity,UiKit.CARD,0,12,false));button.setStateListAnimator(null);button.setCompoundDrawablesWithIntrinsicBounds(new GlyphDrawable(kind,UiKit.TEXT,dp(24)),null,null,null);button.setContentDescription(L10n.text(activity,kind.equals("call")?"Apri tastiera telefono":"Apri messaggio"));UiKit.onTap(button,action);LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(dp(48),dp(48));layout.setMarginStart(dp(7));parent.addView(button,layout);return button;}

    /**
     * Decorative icon view, hidden from accessibility because the nearby text already gives its
     * meaning. It redraws at whatever size its layout params give it.
     */
    final static class Glyph extends View {
        final String kind; final int color;
        Glyph(Context context,String kind,int color){super(context);this.kind=kind;this.color=color;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);DashboardUi.draw(canvas,kind,color,getWidth(),getHeight());}
    }

    /**
     * Drawable form of the same icons for compound drawables. The intrinsic size sets its bounds
     * in setCompoundDrawablesWithIntrinsicBounds, and setAlpha and setColorFilter have no effect.
     */
    final static class GlyphDrawable extends Drawable {
        final String kind; final int color,size;
        GlyphDrawable(String kind,int color,int size){this.kind=kind;this.color=color;this.size=size;}
        @Override public void draw(Canvas canvas){DashboardUi.draw(canvas,kind,color,getBounds().width(),getBounds().height());}
        @Override public void setAlpha(int alpha){}
        @Override public void setColorFilter(ColorFilter filter){}
        @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;}
        @Override public int getIntrinsicWidth(){return size;}
        @Override public int getIntrinsicHeight(){return size;}
    }

    /**
     * Scales the canvas so the 24-unit design grid fills the target; a 48-pixel-wide target gives
     * a scale of 2, so the 1.8 stroke is drawn 3.6 pixels wide. Any kind not matched below,
     * settings included, falls to the last branch: two circles and eight spokes at 45-degree steps
     * running from radius 6 to 10.
     */
    private static void draw(Canvas canvas,String kind,int color,int width,int height){float scale=width/24f;canvas.save();canvas.scale(scale,height/24f);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.8f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);Path path=new Path();
        if(kind.equals("lock")){canvas.drawCircle(12,12,10,paint);canvas.drawRoundRect(7,11,17,19,1,1,paint);canvas.drawArc(8,5,16,15,180,180,false,paint);canvas.drawLine(12,14,12,16,paint);} 
        else if(kind.equals("shield")){path.moveTo(12,2);path.lineTo(21,6);path.cubicTo(21,14,18,19,12,22);path.cubicTo(6,19,3,14,3,6);path.close();canvas.drawPath(path,paint);} 
        else if(kind.equals("person")||kind.equals("people")){canvas.drawCircle(10,7,3.5f,paint);canvas.drawArc(3,13,17,25,180,180,false,paint);canvas.drawLine(3,19,17,19,paint);if(kind.equals("people")){canvas.drawArc(14,3,22,11,250,220,false,paint);canvas.drawArc(14,12,24,24,250,110,false,paint);}} 
        else if(kind.equals("message")){canvas.drawRoundRect(3,3,21,18,3,3,paint);path.moveTo(6f,18f);path.lineTo(6f,22f);path.lineTo(11f,18f);canvas.drawPath(path,paint);for(int i=7;i<=17;i+=5)canvas.drawCircle(i,10,.6f,paint);} 
        else if(kind.equals("mic")){canvas.drawRoundRect(8,2,16,15,4,4,paint);canvas.drawArc(5,8,19,20,0,180,false,paint);canvas.drawLine(12,20,12,23,paint);canvas.drawLine(8,23,16,23,paint);} 
        else if(kind.equals("call")||kind.equals("phone")){path.moveTo(7,3);path.lineTo(3,5);path.cubicTo(2,12,12,22,19,21);path.lineTo(21,17);path.lineTo(16,14);path.lineTo(13,17);path.cubicTo(10,15,8,13,7,10);path.lineTo(10,8);path.close();canvas.drawPath(path,paint);} 
        else {canvas.drawCircle(12,12,6.5f,paint);canvas.drawCircle(12,12,2.5f,paint);for(int i=0;i<8;i++){double angle=Math.PI*i/4;canvas.drawLine(12+(float)Math.cos(angle)*6,12+(float)Math.sin(angle)*6,12+(float)Math.cos(angle)*10,12+(float)Math.sin(angle)*10,paint);}}
        // Undoes the scale so that later drawing on the same canvas is not affected.
        canvas.restore();}

    /**
     * The mute switch is created in the constructor but only added to a layout here, so the caller
     * decides where it goes; calling this a second time would try to add a view that already has a
     * parent.
     */
    final void attachMute(LinearLayout parent){parent.addView(mute,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);}
}
