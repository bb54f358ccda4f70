/*
 * Hosts the app's settings screen. An Activity places one PreferenceFragment in its content area
 * and, each time it pauses, records a flag and deletes a cache file. The fragment loads the
 * preference XML and wires click handlers that open the system ringtone picker, the system
 * location settings, volume sliders and spoken test phrases. It keeps coloured summaries in step
 * with stored values in two ways: each resume rebuilds them all from stored values, and the change
 * listener rebuilds only the parts a changed key touches. Picked ringtones come back through
 * onActivityResult and are written to the default preferences, so they also pass through that
 * listener.
 */
package com.solvono.distquakenoads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.BaseAdapter;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Has no layout of its own. The whole window content is the nested SettingsFragment, which holds
 * every preference handler. The activity itself only handles theme, fragment placement and the
 * pause-time bookkeeping below.
 */
public class SettingsActivity_fragment extends Activity{

    /**
     * The fragment's methods reach their own preferences through this static field rather than
     * through `this`. Each fragment's onCreate first points it at that fragment, so a fragment
     * restored before this activity's onCreate assigns it finds it set.
     */
    private static SettingsFragment settingsFragment;


    /**
     * Builds the screen by swapping a freshly made fragment into the system content container. The
     * fragment's own onCreate then loads the XML and registers its listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){

        // The theme has to be set before super.onCreate. Views and the preference list inflated
        // afterwards then pick up its styles. Moving this line below the super call would leave
        // the first frame on the manifest theme.
        setTheme(R.style.Theme_MyTheme);
        super.onCreate(savedInstanceState);

        // The static field is assigned here, before the transaction commits.
        // SettingsFragment.onCreate, which runs later when the commit executes, assigns it again
        // to the instance that actually gets attached.
        settingsFragment=new SettingsFragment();

        FragmentManager fragmentManager=getFragmentManager();
        // getFragmentManager is the framework (non-support) manager. It matches
        // PreferenceFragment, which extends android.app.Fragment, so the support library's manager
        // could not host it.
        if(fragmentManager!=null && settingsFragment!=null){
            // replace rather than add. If the activity is recreated, a fragment the system
            // restored into android.R.id.content is swapped out for the new one instead of being
            // stacked under it.
            fragmentManager
                .beginTransaction()
                .replace(android.R.id.content,settingsFragment)
                .commit();
        }
    }


    // This runs when the app is paused
    @Override
    protected void onPause(){
        // Runs every time the settings screen leaves the foreground, not only when it finishes.
        // The flag write and cache deletion below therefore happen again each time the user
        // switches away and back.
        super.onPause();

        // This is a named preferences file keyed by MainActivity's simple class name. It is
        // separate from the default preferences the fragment reads and writes, so the flag below
        // never reaches the fragment's change listener.
        SharedPreferences myPrefs=this.getSharedPreferences(MainActivity.class.getSimpleName(),MODE_PRIVATE);
        SharedPreferences.Editor ed;
        ed=myPrefs.edit();

        // Sets the flag to true on every pause, whatever the user changed. Code that reads this
        // file can use it to notice that the settings screen was visited.
        ed.putBoolean("eqn_upload_options",true);
        ed.apply();

        // Delete any previous cache
        String cachePath=getApplicationInfo().dataDir+"/files/cache_automatic5.txt";
        // The path is built from the app's private data directory plus the fixed name, so it
        // points at the same file on every call.
        File file1=new File(cachePath);
        // File.delete returns false both when the file is absent and when deletion fails. A pause
        // with no cache file present therefore still takes the logging branch.
        boolean deleted=file1.delete();
        // Only a debug log line is written; the pause carries on either way, and nothing is
        // retried.
        if(!deleted) Log.d("EQN","Cannot delete");
    }

    /**
     * The single fragment shown by the activity. It owns the preference hierarchy, the
     * text-to-speech engine used for test phrases, and the change listener that keeps summaries
     * current. Its methods reach preferences through the outer static field as well as through
     * this.
     */
    public static class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener{

        /**
         * One engine at a time, shared by all three test-phrase buttons. It is replaced on each
         * test tap and released from onPause and from the utterance callbacks. The init callbacks
         * read this field rather than a captured local.
         */
        private TextToSpeech tts;

        /**
         * Order matters here. Pointing the static field at this instance must happen before any
         * lookup through settingsFragment, and the XML must be loaded before findPreference can
         * return anything. If a key below is missing from the XML, its lookup returns null and
         * that handler is simply not attached.
         */
        @Override
        public void onCreate(Bundle savedInstanceState){

            super.onCreate(savedInstanceState);
            // Later lines in this method and in updateSummaries call
            // settingsFragment.getPreferenceManager(). Assigning it first makes those calls
            // resolve against the preferences this instance is about to load, not a previous
            // fragment's.
            settingsFragment=this;
            // Inflates R.xml.preferences into this fragment's PreferenceScreen. After this,
            // findPreference and getPreferenceManager().findPreference can locate keys in nested
            // screens.
            addPreferencesFromResource(R.xml.preferences);

            Activity thisActivity=getActivity();
            if(thisActivity!=null){
                // Uses the activity's default preferences, the same store that the preferences in
                // the XML persist to. The listener therefore hears changes made through those
                // widgets as well as the writes from onActivityResult.
                SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(thisActivity);
                // The listener is registered once per fragment creation and paired with the
                // unregister in onDestroy. Without that pairing, the preferences store would keep
                // calling a destroyed fragment.
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }


            // Pick a sound from the device
            Preference mp=settingsFragment.getPreferenceManager().findPreference("eqn_notify_sound_name");
            // Each ringtone key gets its own picker method because each one uses a different
            // request code and stored key. The method reference adapts a boolean(Preference)
            // method to OnPreferenceClickListener.
            if(mp!=null) mp.setOnPreferenceClickListener(this::pickEqnRingtone);

            // Pick a sound from the device for manual alerts
            Preference mp4=settingsFragment.getPreferenceManager().findPreference("eqn_notify_sound_manual_name");
            if(mp4!=null) mp4.setOnPreferenceClickListener(this::pickManualRingtone);

            // Pick a sound from the device for official alerts
            Preference mp6=settingsFragment.getPreferenceManager().findPreference("eqn_notify_sound_official_name");
            if(mp6!=null) mp6.setOnPreferenceClickListener(this::pickOfficialRingtone);

            // Pick a sound from the device for chat alerts
            Preference mp8=settingsFragment.getPreferenceManager().findPreference("chat_notify_sound_name");
            if(mp8!=null) mp8.setOnPreferenceClickListener(this::pickChatRingtone);

            // Pick a sound from the device for personal chat alerts
            Preference mp10=settingsFragment.getPreferenceManager().findPreference("chat_notify_sound_name_personal");
            if(mp10!=null) mp10.setOnPreferenceClickListener(this::pickPersonalChatRingtone);


            // Alarm volume button
            Preference mp14=settingsFragment.getPreferenceManager().findPreference("eqn_alarm_volume");
            // Every click handler wired here returns true, which tells the preference framework
            // the click was fully handled. Any default click behaviour of these preferences is
            // therefore skipped.
            if(mp14!=null) mp14.setOnPreferenceClickListener(this::onAlarmVolumeClick);


            // Open android geolocation settings
            Preference mp16=settingsFragment.getPreferenceManager().findPreference("eqn_geolocation_settings");
            // Opens the system location settings page instead of editing anything in this app's
            // preferences.
            if(mp16!=null) mp16.setOnPreferenceClickListener(this::openLocationSettings);


            // Test alert with TTS
            Preference mp17=this.getPreferenceManager().findPreference("eqn_tts_test_eqn");
            if(mp17!=null) mp17.setOnPreferenceClickListener(this::onEqnTtsTestClick);

            // Test manual alert with TTS
            Preference mp19=this.getPreferenceManager().findPreference("eqn_tts_test_manual");
            if(mp19!=null) mp19.setOnPreferenceClickListener(this::onManualTtsTestClick);

            // Test official alert with TTS
            Preference mp21=this.getPreferenceManager().findPreference("eqn_tts_test_official");
            if(mp21!=null) mp21.setOnPreferenceClickListener(this::onOfficialTtsTestClick);


            // TTS volume button for network alerts
            Preference mp23=settingsFragment.getPreferenceManager().findPreference("eqn_tts_volume_eqn");
            // All three volume buttons for spoken alerts open the media stream slider. The alarm
            // button above is the only one that targets the alarm stream.
            if(mp23!=null) mp23.setOnPreferenceClickListener(this::onEqnVolumeClick);

            // TTS volume button for manual alerts
            Preference mp25=settingsFragment.getPreferenceManager().findPreference("eqn_tts_volume_manual");
            if(mp25!=null) mp25.setOnPreferenceClickListener(this::onManualVolumeClick);

            // TTS volume button for official alerts
            Preference mp27=settingsFragment.getPreferenceManager().findPreference("eqn_tts_volume_official");
            if(mp27!=null) mp27.setOnPreferenceClickListener(this::onOfficialVolumeClick);


            // Prefix preference screen captions with an emoji
            Preference mp29=this.getPreferenceManager().findPreference("eqn_earthquake_notifications");
            // Each titled screen gets a code point prepended to its localised caption. The
            // resource text stays unchanged and the prefix is only applied at runtime, so it is
            // rebuilt on every onCreate.
            if(mp29!=null){
                // The code point is above 0xFFFF, so codePointToString returns a two-char
                // surrogate pair. For 0x1F514 the result has length 2, followed by a space and the
                // caption.
                String s=codePointToString(0x1F514)+" "+getString(R.string.options_notifications1);
                mp29.setTitle(s);
            }
            Preference mp30=this.getPreferenceManager().findPreference("eqn_chat_notifications");
            if(mp30!=null){
                String s=codePointToString(0x1F514)+" "+getString(R.string.options_notifications2);
                mp30.setTitle(s);
            }
            Preference mp31=this.getPreferenceManager().findPreference("eqn_sig_notifications");
            if(mp31!=null){
                String s=codePointToString(0x1F514)+" "+getString(R.string.options_notifications3);
                mp31.setTitle(s);
            }
            Preference mp32=this.getPreferenceManager().findPreference("eqn_alarms");
            if(mp32!=null){
                String s=codePointToString(0x1F6A8)+" "+getString(R.string.options_alarms);
                mp32.setTitle(s);
            }
            Preference mp33=this.getPreferenceManager().findPreference("eqn_datamap");
            if(mp33!=null){
                String s=codePointToString(0x1F30D)+" "+getString(R.string.options_data);
                mp33.setTitle(s);
            }
            Preference mp34=this.getPreferenceManager().findPreference("eqn_first_tab");
            if(mp34!=null){
                String s=codePointToString(0x1F947)+" "+getString(R.string.options_firstpage);
                mp34.setTitle(s);
            }
        }

        @Override
        public void onDestroy(){

            // Ends the change listener registered in onCreate.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
            // Unregistering happens before super.onDestroy, while getActivity still returns the
            // host activity whose default preferences hold the registration.
            super.onDestroy();
        }

        /**
         * Stops and releases any engine still speaking when the screen pauses, so a test phrase
         * does not keep playing after the user leaves. The field keeps its reference; the next
         * test tap replaces it.
         */
        @Override
        public void onPause(){

            // tts stays null until the first test tap, so a pause with no test played does nothing
            // here.
            if(tts!=null){
                tts.stop();
                tts.shutdown();
            }
            super.onPause();
        }


        /**
         * Turns a Unicode code point into a String. StringBuilder.appendCodePoint writes one char
         * for values up to 0xFFFF and a surrogate pair above that. For example, 0x41 gives "A" of
         * length 1, and 0x1F514 gives a string of length 2.
         */
        String codePointToString(int codePoint){

            StringBuilder sb=new StringBuilder();
            sb.appendCodePoint(codePoint);
            return(sb.toString());
        }


        // Refresh summaries on resume, to refresh the enabled/disabled options when they are changed
        @Override
        public void onResume(){

            super.onResume();
            // A full rebuild on every resume covers changes the change listener did not see, such
            // as values altered while this screen was paused. It also covers the first display,
            // since onCreate sets no summaries.
            updateSummaries();
        }

        /**
         * Rebuilds every summary from stored values in a single pass. It covers the manual and
         * official notification screens, the personal chat screen, the near-alert text and the
         * agencies list, and it sets the radius list labels for the current unit system. It only
         * reads preferences and writes summaries or entries; it stores nothing back.
         */
        void updateSummaries(){

            // The fragment can be detached, for example during a configuration change, and then
            // getActivity returns null. Returning here leaves the summaries as they were.
            Context myContext=getActivity();
            if(myContext==null) return;

            // The application context's default preferences are the same store that the
            // activity-context calls elsewhere in this class use.
            SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
            if(sharedPrefs==null) return;

            // These defaults must match the defaults declared for the same keys in the XML.
            // Otherwise a user who never touched a switch would see a summary that disagrees with
            // the switch.
            boolean noti_manual_enabled=sharedPrefs.getBoolean("eqn_notify_manual",true);
            boolean noti_official_enabled=sharedPrefs.getBoolean("eqn_notify_official",true);
            boolean noti_chat_personal_enabled=sharedPrefs.getBoolean("chat_notify_new_messages_personal",true);
            boolean noti_sig_enabled=sharedPrefs.getBoolean("eqn_notify_alarm",false);

            // Every provider defaults to true, so on a fresh install the agencies summary shows
            // all names in the enabled colour.
            boolean provider_usgs=sharedPrefs.getBoolean("provider_usgs",true);
            boolean provider_emsc=sharedPrefs.getBoolean("provider_emsc",true);
            boolean provider_ingv=sharedPrefs.getBoolean("provider_ingv",true);
            boolean provider_ign=sharedPrefs.getBoolean("provider_ign",true);
            boolean provider_csi=sharedPrefs.getBoolean("provider_csi",true);
            boolean provider_jma=sharedPrefs.getBoolean("provider_jma",true);
            boolean provider_ineter=sharedPrefs.getBoolean("provider_ineter",true);
            boolean provider_ssn=sharedPrefs.getBoolean("provider_ssn",true);
            boolean provider_sgc=sharedPrefs.getBoolean("provider_sgc",true);
            boolean provider_rsn=sharedPrefs.getBoolean("provider_rsn",true);
            boolean provider_csn=sharedPrefs.getBoolean("provider_csn",true);
            boolean provider_funvisis=sharedPrefs.getBoolean("provider_funvisis",true);
            boolean provider_geonet=sharedPrefs.getBoolean("provider_geonet",true);
            boolean provider_inpres=sharedPrefs.getBoolean("provider_inpres",true);
            boolean provider_igepn=sharedPrefs.getBoolean("provider_igepn",true);
            boolean provider_phivolcs=sharedPrefs.getBoolean("provider_phivolcs",true);
            boolean provider_igp=sharedPrefs.getBoolean("provider_igp",true);
            boolean provider_uasd=sharedPrefs.getBoolean("provider_uasd",true);
            boolean provider_rspr=sharedPrefs.getBoolean("provider_rspr",true);
            boolean provider_bdtim=sharedPrefs.getBoolean("provider_bdtim",true);
            boolean provider_ncs=sharedPrefs.getBoolean("provider_ncs",true);
            boolean provider_uoa=sharedPrefs.getBoolean("provider_uoa",true);

            // Radius values are stored as strings such as "300". The default "0" matches none of
            // the thirteen cases below, so with it the radius part of the summary stays empty.
            String noti_manual_radius_kilometers=sharedPrefs.getString("eqn_notify_radius_manual","0");
            String noti_official_radius_kilometers=sharedPrefs.getString("eqn_notify_radius_official","0");

            // Both vibration defaults are false, so unset keys show the vibration label in the
            // disabled colour.
            boolean noti_manual_vibrate=sharedPrefs.getBoolean("eqn_notify_vibrate_manual",false);  // Disabled by default
            boolean noti_official_vibrate=sharedPrefs.getBoolean("eqn_notify_vibrate_official",false);

            boolean sound_manual=sharedPrefs.getBoolean("eqn_notify_sound_manual",false);  // Disabled by default
            boolean sound_official=sharedPrefs.getBoolean("eqn_notify_sound_official",false);

            // "0" selects the kilometre label array; any other stored value selects the imperial
            // one. The same test is repeated wherever labels are chosen.
            String systemOfUnits=sharedPrefs.getString("eqn_system_of_units","0");

            // Update manual options summary

            String summary7="";
            // The manual summary is attached to the nested screen preference, not to the switch,
            // so the parent list shows the state without the screen being opened.
            Preference noti_manual_screen=settingsFragment.getPreferenceManager().findPreference("eqn_notify_manual_screen");
            if(noti_manual_screen!=null){

                if(noti_manual_enabled){
                    // Both arrays are indexed by the same positions. Each needs at least thirteen
                    // entries, because a stored "100000" reads index 12.
                    String[] km_radius=getResources().getStringArray(R.array.radius);
                    String[] km_radius_imperial=getResources().getStringArray(R.array.radius_imperial);

                    // The stored radius picks an index in a fixed table: "50" gives 0, "100" gives
                    // 1, and so on up to "1000" at 9, "2000" at 10, "4000" at 11 and "100000" at
                    // 12. The value "900" is not in it. For example, "300" with units "1" appends
                    // km_radius_imperial[3].
                    if(noti_manual_radius_kilometers.equals("50")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[0];  // Kilometers
                        else summary7=summary7+km_radius_imperial[0];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("100")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[1];  // Kilometers
                        else summary7=summary7+km_radius_imperial[1];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("200")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[2];  // Kilometers
                        else summary7=summary7+km_radius_imperial[2];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("300")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[3];  // Kilometers
                        else summary7=summary7+km_radius_imperial[3];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("400")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[4];  // Kilometers
                        else summary7=summary7+km_radius_imperial[4];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("500")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[5];  // Kilometers
                        else summary7=summary7+km_radius_imperial[5];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("600")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[6];  // Kilometers
                        else summary7=summary7+km_radius_imperial[6];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("700")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[7];  // Kilometers
                        else summary7=summary7+km_radius_imperial[7];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("800")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[8];  // Kilometers
                        else summary7=summary7+km_radius_imperial[8];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("1000")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[9];  // Kilometers
                        else summary7=summary7+km_radius_imperial[9];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("2000")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[10];  // Kilometers
                        else summary7=summary7+km_radius_imperial[10];  // Miles
                    }

                    if(noti_manual_radius_kilometers.equals("4000")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[11];  // Kilometers
                        else summary7=summary7+km_radius_imperial[11];  // Miles
                    }

                    // The values are distinct, so at most one of these thirteen branches matches
                    // and summary7 ends up holding one label or none.
                    if(noti_manual_radius_kilometers.equals("100000")){
                        if(systemOfUnits.equals("0")) summary7=summary7+km_radius[12];  // Kilometers
                        else summary7=summary7+km_radius_imperial[12];  // Miles
                    }

                    // The label is wrapped in the enabled colour whatever its value, because a
                    // radius is only shown when notifications are on.
                    summary7="<font color=#348017>"+summary7+"</font>";
                    Spanned formattedText=Html.fromHtml(summary7);

                    Spanned formattedVibrate;
                    String strVibration=getString(R.string.options_short_vibration);
                    // Vibration and sound each show their fixed short label. Only the colour
                    // changes: #348017 when on, #E41B17 when off. The word itself never says
                    // which.
                    if(noti_manual_vibrate) formattedVibrate=Html.fromHtml("<font color=#348017>"+strVibration+"</font>");
                    else formattedVibrate=Html.fromHtml("<font color=#E41B17>"+strVibration+"</font>");

                    Spanned formattedSound;
                    String strSound=getString(R.string.options_short_sound);
                    if(sound_manual) formattedSound=Html.fromHtml("<font color=#348017>"+strSound+"</font>");
                    else formattedSound=Html.fromHtml("<font color=#E41B17>"+strSound+"</font>");

                    String strEnabled=getString(R.string.options_enabled);
                    strEnabled="<font color=#348017>"+strEnabled+"</font>";
                    // TextUtils.concat keeps the colour spans of each Spanned part, so the result
                    // is one styled CharSequence. With radius "300", vibration off and sound on,
                    // it reads: enabled label, radius label, vibration label in the off colour,
                    // sound label in the on colour, separated by ", ".
                    CharSequence formattedResult=TextUtils.concat(Html.fromHtml(strEnabled),", ",formattedText,", ",formattedVibrate,", ",formattedSound);

                    // With no radius match, the text becomes the enabled label, an empty slot,
                    // then the vibration and sound labels, still comma-separated.
                    noti_manual_screen.setSummary(formattedResult);
                }else{
                    // When manual notifications are off, only the disabled label is shown, with no
                    // radius, vibration or sound detail.
                    String strDisabled=getString(R.string.options_disabled);
                    strDisabled="<font color=#E41B17>"+strDisabled+"</font>";
                    noti_manual_screen.setSummary(Html.fromHtml(strDisabled));
                }
            }


            // Update official options summary

            String summary4="";
            // The same construction as the manual block, applied to the official screen's keys:
            // radius, vibrate and sound for official alerts.
            Preference noti_official_screen=settingsFragment.getPreferenceManager().findPreference("eqn_notify_official_screen");
            if(noti_official_screen!=null){

                if(noti_official_enabled){
                    String[] km_radius=getResources().getStringArray(R.array.radius);
                    String[] km_radius_imperial=getResources().getStringArray(R.array.radius_imperial);

                    // Same value-to-index table as the manual block: "50" gives 0 through "100000"
                    // gives 12, and any other value adds nothing.
                    if(noti_official_radius_kilometers.equals("50")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[0];  // Kilometers
                        else summary4=summary4+km_radius_imperial[0];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("100")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[1];  // Kilometers
                        else summary4=summary4+km_radius_imperial[1];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("200")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[2];  // Kilometers
                        else summary4=summary4+km_radius_imperial[2];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("300")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[3];  // Kilometers
                        else summary4=summary4+km_radius_imperial[3];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("400")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[4];  // Kilometers
                        else summary4=summary4+km_radius_imperial[4];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("500")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[5];  // Kilometers
                        else summary4=summary4+km_radius_imperial[5];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("600")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[6];  // Kilometers
                        else summary4=summary4+km_radius_imperial[6];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("700")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[7];  // Kilometers
                        else summary4=summary4+km_radius_imperial[7];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("800")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[8];  // Kilometers
                        else summary4=summary4+km_radius_imperial[8];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("1000")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[9];  // Kilometers
                        else summary4=summary4+km_radius_imperial[9];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("2000")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[10];  // Kilometers
                        else summary4=summary4+km_radius_imperial[10];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("4000")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[11];  // Kilometers
                        else summary4=summary4+km_radius_imperial[11];  // Miles
                    }

                    if(noti_official_radius_kilometers.equals("100000")){
                        if(systemOfUnits.equals("0")) summary4=summary4+km_radius[12];  // Kilometers
                        else summary4=summary4+km_radius_imperial[12];  // Miles
                    }

                    // As before, the radius label is always given the enabled colour inside an
                    // enabled summary.
                    summary4="<font color=#348017>"+summary4+"</font>";
                    Spanned formattedText=Html.fromHtml(summary4);

                    Spanned formattedVibrate;
                    String strVibration=getString(R.string.options_short_vibration);
                    if(noti_official_vibrate) formattedVibrate=Html.fromHtml("<font color=#348017>"+strVibration+"</font>");
                    else formattedVibrate=Html.fromHtml("<font color=#E41B17>"+strVibration+"</font>");

                    Spanned formattedSound;
                    String strSound=getString(R.string.options_short_sound);
                    if(sound_official) formattedSound=Html.fromHtml("<font color=#348017>"+strSound+"</font>");
                    else formattedSound=Html.fromHtml("<font color=#E41B17>"+strSound+"</font>");

                    String strEnabled=getString(R.string.options_enabled);
                    strEnabled="<font color=#348017>"+strEnabled+"</font>";
                    // Same four-part layout as the manual summary, so both screens show their
                    // state in the same order.
                    CharSequence formattedResult=TextUtils.concat(Html.fromHtml(strEnabled),", ",formattedText,", ",formattedVibrate,", ",formattedSound);

                    noti_official_screen.setSummary(formattedResult);
                }else{
                    String strDisabled=getString(R.string.options_disabled);
                    strDisabled="<font color=#E41B17>"+strDisabled+"</font>";
                    noti_official_screen.setSummary(Html.fromHtml(strDisabled));
                }
            }


            // Update personal chat option summary

            String strEnabled;

            // The personal chat screen summary has no detail part, only the enabled or disabled
            // label in its colour.
            Preference noti_chat_personal_screen=settingsFragment.getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
            if(noti_chat_personal_screen!=null){
                if(noti_chat_personal_enabled){
                    strEnabled=getString(R.string.options_enabled);
                    strEnabled="<font color=#348017>"+strEnabled+"</font>";
                    noti_chat_personal_screen.setSummary(Html.fromHtml(strEnabled));
                }else{
                    strEnabled=getString(R.string.options_disabled);
                    strEnabled="<font color=#E41B17>"+strEnabled+"</font>";
                    noti_chat_personal_screen.setSummary(Html.fromHtml(strEnabled));
                }
            }

            // Looks up the same key and applies the same rule, so the summary ends up as the one
            // set just above.
            Preference noti_chat_personal_screen2=settingsFragment.getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
            if(noti_chat_personal_screen2!=null){
                if(noti_chat_personal_enabled){
                    strEnabled=getString(R.string.options_enabled);
                    strEnabled="<font color=#348017>"+strEnabled+"</font>";
                    noti_chat_personal_screen2.setSummary(Html.fromHtml(strEnabled));
                }else{
                    strEnabled=getString(R.string.options_disabled);
                    strEnabled="<font color=#E41B17>"+strEnabled+"</font>";
                    noti_chat_personal_screen2.setSummary(Html.fromHtml(strEnabled));
                }
            }


            // Near alerts option summary

            Preference near_preference=this.getPreferenceManager().findPreference("eqn_notify_near");
            // The near-alert summary has no on/off state; only the unit system picks which of two
            // fixed strings is shown.
            if(near_preference!=null){
                // The units test matches the one used for radius labels, so this text and the
                // radius entries switch together.
                if(systemOfUnits.equals("0")){
                    String strNotifyNear=getString(R.string.options_near_alert);
                    near_preference.setSummary(strNotifyNear);  // Kilometers
                }else{
                    String strNotifyNear=getString(R.string.options_near_alert_mi);
                    near_preference.setSummary(strNotifyNear);  // Miles
                }
            }


            // Agencies options summary

            Preference agencies_screen=settingsFragment.getPreferenceManager().findPreference("eqn_notify_agencies_list");
            // The agencies summary is built as one HTML string and parsed once at the end, unlike
            // the notification summaries, which join separately parsed parts.
            if(agencies_screen!=null){
                // Starts empty and gains one coloured short name per provider, always in the fixed
                // order below.
                String list_of_agencies="";

                // Each provider adds its short name in the enabled or disabled colour followed by
                // ", ". The same name appears in both branches, so only the colour shows the
                // state.
                if(provider_bdtim){
                    String strEnabled2=getString(R.string.provider_bdtim_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_bdtim_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_csi){
                    String strEnabled2=getString(R.string.provider_csi_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_csi_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_csn){
                    String strEnabled2=getString(R.string.provider_csn_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_csn_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_emsc){
                    String strEnabled2=getString(R.string.provider_emsc_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_emsc_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_funvisis){
                    String strEnabled2=getString(R.string.provider_funvisis_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_funvisis_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_geonet){
                    String strEnabled2=getString(R.string.provider_geonet_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_geonet_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_igepn){
                    String strEnabled2=getString(R.string.provider_igepn_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_igepn_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_igp){
                    String strEnabled2=getString(R.string.provider_igp_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_igp_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_inpres){
                    String strEnabled2=getString(R.string.provider_inpres_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_inpres_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_ign){
                    String strEnabled2=getString(R.string.provider_ign_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_ign_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_ineter){
                    String strEnabled2=getString(R.string.provider_ineter_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_ineter_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_ingv){
                    String strEnabled2=getString(R.string.provider_ingv_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_ingv_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_jma){
                    String strEnabled2=getString(R.string.provider_jma_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_jma_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_ncs){
                    String strEnabled2=getString(R.string.provider_ncs_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_ncs_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_phivolcs){
                    String strEnabled2=getString(R.string.provider_phivolcs_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_phivolcs_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_rsn){
                    String strEnabled2=getString(R.string.provider_rsn_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_rsn_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_rspr){
                    String strEnabled2=getString(R.string.provider_rspr_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_rspr_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_sgc){
                    String strEnabled2=getString(R.string.provider_sgc_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_sgc_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_ssn){
                    String strEnabled2=getString(R.string.provider_ssn_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_ssn_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_uasd){
                    String strEnabled2=getString(R.string.provider_uasd_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_uasd_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                if(provider_uoa){
                    String strEnabled2=getString(R.string.provider_uoa_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }else{
                    String strDisabled=getString(R.string.provider_uoa_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    list_of_agencies=list_of_agencies+", ";
                }

                // The last entry adds no separator, so the text ends on a name. With all 22
                // providers enabled, it has 22 coloured names and 21 separators.
                if(provider_usgs){
                    String strEnabled2=getString(R.string.provider_usgs_short);
                    list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                }else{
                    String strDisabled=getString(R.string.provider_usgs_short);
                    list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                }
                // Html.fromHtml turns the font tags into spans, so the list is shown styled rather
                // than as raw tag text.
                agencies_screen.setSummary(Html.fromHtml(list_of_agencies));
            }

            // Set radius option labels for the current units

            if(systemOfUnits.equals("0")){
                // Sets the visible labels of the five radius lists from the kilometre array. Only
                // the entries change; the stored values stay as they are, so a saved "300" keeps
                // meaning the same item under either unit system.
                String[] km_radius=getResources().getStringArray(R.array.radius);
                // If any of these keys holds a preference that is not a ListPreference, the cast
                // throws ClassCastException. A key that is absent only gives null, which is
                // skipped.
                ListPreference list1=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_manual");
                if(list1!=null) list1.setEntries(km_radius);

                ListPreference list2=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_official");
                if(list2!=null) list2.setEntries(km_radius);

                ListPreference list3=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                if(list3!=null) list3.setEntries(km_radius);

                ListPreference list4=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                if(list4!=null) list4.setEntries(km_radius);

                ListPreference list5=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_sig");
                if(list5!=null) list5.setEntries(km_radius);
            }else{
                // The imperial branch sets the same five lists. Both arrays must line up position
                // by position with each list's stored values.
                String[] km_radius_imperial=getResources().getStringArray(R.array.radius_imperial);
                ListPreference list1b=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_manual");
                if(list1b!=null) list1b.setEntries(km_radius_imperial);

                ListPreference list2b=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_official");
                if(list2b!=null) list2b.setEntries(km_radius_imperial);

                ListPreference list3b=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                if(list3b!=null) list3b.setEntries(km_radius_imperial);

                ListPreference list4b=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                if(list4b!=null) list4b.setEntries(km_radius_imperial);

                ListPreference list5b=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_sig");
                if(list5b!=null) list5b.setEntries(km_radius_imperial);
            }
        }

        // If notification sounds were updated:
        @Override
        public void onActivityResult(int requestCode,int resultCode,Intent data){

            // Calling super keeps the framework's own result handling; the five blocks below are
            // independent and at most one matches a given request code.
            super.onActivityResult(requestCode,resultCode,data);

            // Request code 100001 comes from pickEqnRingtone. A null data intent, as when the
            // picker is cancelled, skips the write and leaves the stored sound unchanged.
            if(requestCode==100001 && data!=null){
                Context myContext=getActivity();
                if(myContext!=null){
                    SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                    SharedPreferences.Editor ed;
                    ed=sharedPrefs.edit();

                    // The picker returns the chosen URI under EXTRA_RINGTONE_PICKED_URI. It is
                    // null when the user picked the silent entry, which the picker offers because
                    // SHOW_SILENT is set.
                    Uri uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // The sound is stored as the URI's string form, and silent as an empty string.
                    // The picker methods read an empty value back as "no existing choice".
                    if(uri!=null) ed.putString("eqn_notify_sound_name",uri.toString());
                    else ed.putString("eqn_notify_sound_name","");

                    ed.apply();
                }
            }

            // Request code 100002 pairs with pickManualRingtone and writes
            // "eqn_notify_sound_manual_name".
            if(requestCode==100002 && data!=null){
                Context myContext=getActivity();
                if(myContext!=null){
                    SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                    SharedPreferences.Editor ed;
                    ed=sharedPrefs.edit();

                    Uri uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if(uri!=null) ed.putString("eqn_notify_sound_manual_name",uri.toString());
                    else ed.putString("eqn_notify_sound_manual_name","");

                    ed.apply();
                }
            }

            // Request code 100003 pairs with pickOfficialRingtone and writes
            // "eqn_notify_sound_official_name".
            if(requestCode==100003 && data!=null){
                Context myContext=getActivity();
                if(myContext!=null){
                    SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                    SharedPreferences.Editor ed;
                    ed=sharedPrefs.edit();

                    Uri uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if(uri!=null) ed.putString("eqn_notify_sound_official_name",uri.toString());
                    else ed.putString("eqn_notify_sound_official_name","");

                    ed.apply();
                }
            }

            // Request code 100004 pairs with pickChatRingtone and writes "chat_notify_sound_name".
            if(requestCode==100004 && data!=null){
                Context myContext=getActivity();
                if(myContext!=null){
                    SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                    SharedPreferences.Editor ed;
                    ed=sharedPrefs.edit();

                    Uri uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if(uri!=null) ed.putString("chat_notify_sound_name",uri.toString());
                    else ed.putString("chat_notify_sound_name","");

                    ed.apply();
                }
            }

            // Request code 100005 pairs with pickPersonalChatRingtone and writes
            // "chat_notify_sound_name_personal". Changing a request code in one place needs the
            // matching change in the other.
            if(requestCode==100005 && data!=null){
                Context myContext=getActivity();
                if(myContext!=null){
                    SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                    SharedPreferences.Editor ed;
                    ed=sharedPrefs.edit();

                    Uri uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if(uri!=null) ed.putString("chat_notify_sound_name_personal",uri.toString());
                    else ed.putString("chat_notify_sound_name_personal","");

                    ed.apply();
                }
            }
        }

        // Notification alerts (regular)
        private boolean pickEqnRingtone(Preference preference){

            // Opens the system ringtone picker for the network-alert sound, preselecting the
            // stored choice when one exists. The result comes back to onActivityResult under
            // request code 100001. When the fragment is detached, nothing is launched, but the
            // click is still reported as handled.
            Context myContext=getActivity();
            if(myContext!=null){
                // ACTION_RINGTONE_PICKER is answered by the system picker, which returns the
                // chosen URI in its result intent.
                Intent intent=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // TYPE_NOTIFICATION limits the list to notification sounds, so alarm and ringtone
                // sounds are not offered.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);

                // Shows both a "default" row and a "silent" row. Silent returns a null picked URI,
                // which onActivityResult stores as an empty string.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);

                // The default row plays the device's notification sound, the system-wide setting
                // URI rather than one fixed file.
                Uri uri=Settings.System.DEFAULT_NOTIFICATION_URI;
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,uri);

                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                // An empty string means either never chosen or silent. Both cases go down the
                // null-preselection branch.
                String stringName=sharedPrefs.getString("eqn_notify_sound_name","");
                // Passing a null existing URI opens the picker with no row checked. The cast to
                // Parcelable picks the putExtra overload that accepts null.
                if(stringName.length()==0){
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,(Parcelable) null);
                }else{
                    Uri uri2;
                    // Stored values that contain a path on the primary external storage are turned
                    // into a content URI through the app's FileProvider. Any other value is parsed
                    // directly as a URI.
                    if(stringName.contains("storage/emulated/0/")){
                        // lastIndexOf finds the last occurrence of the marker. For
                        // "/storage/emulated/0/Ringtones/a.mp3", i0 is 1.
                        int i0=stringName.lastIndexOf("storage/emulated/0/");
                        // The marker must not start the string. A value beginning with
                        // "storage/emulated/0/" gives i0 of 0, and then no URI is preselected.
                        if(i0>0){
                            String root=Environment.getExternalStorageDirectory().toString();
                            // 19 is the length of the marker "storage/emulated/0/", so
                            // substring(i0+19) is the part after it. In the example, that is
                            // "Ringtones/a.mp3".
                            int nchar=19;
                            // The relative part is re-rooted on the current external storage
                            // directory. The example becomes root + "/Ringtones/a.mp3".
                            String fullName=root+"/"+stringName.substring(i0+nchar);
                            File file1=new File(fullName);
                            // The authority is the package name plus ".fileprovider". It must
                            // match the provider declared for this app, and the file must lie
                            // under a path that provider shares.
                            uri2=(FileProvider.getUriForFile(myContext.getApplicationContext(),myContext.getPackageName()+".fileprovider",file1));
                        }else uri2=null;
                    }else uri2=Uri.parse(stringName);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri2);
                }
                // Launches from the fragment, so the result is delivered to this fragment's
                // onActivityResult rather than only to the activity.
                startActivityForResult(intent,100001);
            }
            // Reports the click as handled whether or not the picker was launched.
            return(true);
        }

        // Notification alerts (manual)
        private boolean pickManualRingtone(Preference preference){

            // Same flow as pickEqnRingtone for the manual-alert sound: it reads
            // "eqn_notify_sound_manual_name" and uses request code 100002.
            Context myContext=getActivity();
            if(myContext!=null){

                Intent intent=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);

                Uri uri=Settings.System.DEFAULT_NOTIFICATION_URI;
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,uri);

                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                String stringName=sharedPrefs.getString("eqn_notify_sound_manual_name","");
                if(stringName.length()==0){
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,(Parcelable) null);
                }else{
                    Uri uri2;
                    if(stringName.contains("storage/emulated/0/")){
                        int i0=stringName.lastIndexOf("storage/emulated/0/");
                        if(i0>0){
                            String root=Environment.getExternalStorageDirectory().toString();
                            int nchar=19;
                            String fullName=root+"/"+stringName.substring(i0+nchar);
                            File file1=new File(fullName);
                            uri2=(FileProvider.getUriForFile(myContext.getApplicationContext(),myContext.getPackageName()+".fileprovider",file1));
                        }else uri2=null;
                    }else uri2=Uri.parse(stringName);

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri2);
                }
                // 100002 is the code onActivityResult matches to write the manual sound key.
                startActivityForResult(intent,100002);
            }

            return(true);
        }

        // Notification alerts (official)
        private boolean pickOfficialRingtone(Preference preference){

            // Same flow for the official-alert sound: it reads "eqn_notify_sound_official_name"
            // and uses request code 100003.
            Context myContext=getActivity();
            if(myContext!=null){

                Intent intent=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);

                Uri uri=Settings.System.DEFAULT_NOTIFICATION_URI;
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,uri);

                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                String stringName=sharedPrefs.getString("eqn_notify_sound_official_name","");
                if(stringName.length()==0){
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,(Parcelable) null);
                }else{
                    Uri uri2;
                    if(stringName.contains("storage/emulated/0/")){
                        int i0=stringName.lastIndexOf("storage/emulated/0/");
                        if(i0>0){
                            String root=Environment.getExternalStorageDirectory().toString();
                            int nchar=19;
                            String fullName=root+"/"+stringName.substring(i0+nchar);
                            File file1=new File(fullName);
                            uri2=(FileProvider.getUriForFile(myContext.getApplicationContext(),myContext.getPackageName()+".fileprovider",file1));
                        }else uri2=null;
                    }else uri2=Uri.parse(stringName);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri2);
                }
                // 100003 is the code onActivityResult matches to write the official sound key.
                startActivityForResult(intent,100003);
            }
            return(true);
        }

        // Notification alerts (chat)
        private boolean pickChatRingtone(Preference preference){

            // Same flow for the chat sound: it reads "chat_notify_sound_name" and uses request
            // code 100004.
            Context myContext=getActivity();
            if(myContext!=null){

                Intent intent=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);

                Uri uri=Settings.System.DEFAULT_NOTIFICATION_URI;
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,uri);

                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                String stringName=sharedPrefs.getString("chat_notify_sound_name","");
                if(stringName.length()==0){
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,(Parcelable) null);
                }else{
                    Uri uri2;
                    if(stringName.contains("storage/emulated/0/")){
                        int i0=stringName.lastIndexOf("storage/emulated/0/");
                        if(i0>0){
                            String root=Environment.getExternalStorageDirectory().toString();
                            int nchar=19;
                            String fullName=root+"/"+stringName.substring(i0+nchar);
                            File file1=new File(fullName);
                            uri2=(FileProvider.getUriForFile(myContext.getApplicationContext(),myContext.getPackageName()+".fileprovider",file1));
                        }else uri2=null;
                    }else uri2=Uri.parse(stringName);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri2);
                }
                // 100004 is the code onActivityResult matches to write the chat sound key.
                startActivityForResult(intent,100004);
            }

            return(true);
        }

        // Notification alerts (personal chat)
        private boolean pickPersonalChatRingtone(Preference preference){

            // Same flow for the personal chat sound: it reads "chat_notify_sound_name_personal"
            // and uses request code 100005.
            Context myContext=getActivity();
            if(myContext!=null){

                Intent intent=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);

                Uri uri=Settings.System.DEFAULT_NOTIFICATION_URI;
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,uri);

                SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
                String stringName=sharedPrefs.getString("chat_notify_sound_name_personal","");
                if(stringName.length()==0){
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,(Parcelable) null);
                }else{
                    Uri uri2;
                    if(stringName.contains("storage/emulated/0/")){
                        int i0=stringName.lastIndexOf("storage/emulated/0/");
                        if(i0>0){
                            String root=Environment.getExternalStorageDirectory().toString();
                            int nchar=19;
                            String fullName=root+"/"+stringName.substring(i0+nchar);
                            File file1=new File(fullName);
                            uri2=(FileProvider.getUriForFile(myContext.getApplicationContext(),myContext.getPackageName()+".fileprovider",file1));
                        }else uri2=null;
                    }else uri2=Uri.parse(stringName);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri2);
                }
                // 100005 is the code onActivityResult matches to write the personal chat sound
                // key.
                startActivityForResult(intent,100005);
            }

            return(true);
        }


        /**
         * Called after any write to the default preferences, whether from a widget in the XML or
         * from onActivityResult. Each if-block below checks the key on its own, so one key can run
         * several blocks. "eqn_system_of_units", for example, runs the manual, official and units
         * blocks in that order. The three nested screen adapters at the end are refreshed for
         * every key.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key){

            // While detached, the listener does nothing. Summaries missed this way are rebuilt by
            // updateSummaries on the next resume.
            Context thisContext=getActivity();
            if(thisContext==null) return;

            // Changing the minimum magnitude below 2 shows a warning. Values of 2 or more show
            // nothing.
            if(key.equals("eqn_notify_magnitude")){
                SharedPreferences sharedPrefs2=PreferenceManager.getDefaultSharedPreferences(thisContext);
                // Read back from preferences, with default "3.5", and parsed as a float. For
                // example, "1.5" gives 1.5, which is below 2 and opens the dialog.
                String minValue=sharedPrefs2.getString("eqn_notify_magnitude","3.5");
                // The check runs on each change of this key, so picking a low value twice in a row
                // shows the dialog each time.
                if(Float.parseFloat(minValue)<2){
                    AlertDialog.Builder builder=new AlertDialog.Builder(this.getActivity());
                    String message0=getString(R.string.options_low_magnitude);
                    builder.setMessage(message0);
                    // Not cancelable, so the back key and taps outside do not close it; the single
                    // button is the only way out.
                    builder.setCancelable(false);
                    // dismissDialog matches DialogInterface.OnClickListener's signature, so a
                    // static method reference can serve as the button handler.
                    builder.setNegativeButton(getString(R.string.manual_understood),SettingsFragment::dismissDialog);
                    AlertDialog alert11=builder.create();
                    alert11.show();
                }
            }

            // Any key that changes a part of the manual summary triggers a rebuild of just that
            // summary, including the unit system, since it picks the radius label array.
            if(key.equals("eqn_notify_manual") || key.equals("eqn_notify_radius_manual")
                    || key.equals("eqn_notify_vibrate_manual") || key.equals("eqn_notify_sound_manual")
                    || key.equals("eqn_system_of_units")){

                SharedPreferences sharedPrefs2=PreferenceManager.getDefaultSharedPreferences(thisContext);
                // The default true mirrors updateSummaries, so both paths agree when the key is
                // unset.
                boolean enabled=sharedPrefs2.getBoolean("eqn_notify_manual",true);

                String summary6="";
                // The same screen preference that updateSummaries writes; the rebuilt summary
                // replaces the previous one.
                Preference modifyScreen=settingsFragment.getPreferenceManager().findPreference("eqn_notify_manual_screen");
                if(modifyScreen!=null){
                    if(enabled){

                        String systemOfUnits=sharedPrefs2.getString("eqn_system_of_units","0");

                        // The default "0" matches no radius case, so an unset radius leaves the
                        // radius slot empty, as in updateSummaries.
                        String default_radius_manual="0";
                        String noti_manual_radius_kilometers=sharedPrefs2.getString("eqn_notify_radius_manual",default_radius_manual);

                        boolean noti_manual_vibrate=sharedPrefs2.getBoolean("eqn_notify_vibrate_manual",false);  // Vibration disabled by default
                        boolean sound_manual=sharedPrefs2.getBoolean("eqn_notify_sound_manual",false);  // Sound disabled by default

                        String[] km_radius=getResources().getStringArray(R.array.radius);
                        String[] km_radius_imperial=getResources().getStringArray(R.array.radius_imperial);

                        // Same value-to-index table as updateSummaries: "50" gives 0 through
                        // "100000" gives 12. For example, "1000" with units "0" appends
                        // km_radius[9].
                        if(noti_manual_radius_kilometers.equals("50")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[0];  // Kilometers
                            else summary6=summary6+km_radius_imperial[0];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("100")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[1];  // Kilometers
                            else summary6=summary6+km_radius_imperial[1];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("200")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[2];  // Kilometers
                            else summary6=summary6+km_radius_imperial[2];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("300")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[3];  // Kilometers
                            else summary6=summary6+km_radius_imperial[3];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("400")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[4];  // Kilometers
                            else summary6=summary6+km_radius_imperial[4];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("500")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[5];  // Kilometers
                            else summary6=summary6+km_radius_imperial[5];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("600")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[6];  // Kilometers
                            else summary6=summary6+km_radius_imperial[6];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("700")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[7];  // Kilometers
                            else summary6=summary6+km_radius_imperial[7];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("800")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[8];  // Kilometers
                            else summary6=summary6+km_radius_imperial[8];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("1000")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[9];  // Kilometers
                            else summary6=summary6+km_radius_imperial[9];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("2000")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[10];  // Kilometers
                            else summary6=summary6+km_radius_imperial[10];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("4000")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[11];  // Kilometers
                            else summary6=summary6+km_radius_imperial[11];  // Miles
                        }

                        if(noti_manual_radius_kilometers.equals("100000")){
                            if(systemOfUnits.equals("0")) summary6=summary6+km_radius[12];  // Kilometers
                            else summary6=summary6+km_radius_imperial[12];  // Miles
                        }

                        summary6="<font color=#348017>"+summary6+"</font>";
                        Spanned formattedText=Html.fromHtml(summary6);
                        Spanned formattedVibrate;

                        String strVibration=getString(R.string.options_short_vibration);
                        if(noti_manual_vibrate) formattedVibrate=Html.fromHtml("<font color=#348017>"+strVibration+"</font>");
                        else formattedVibrate=Html.fromHtml("<font color=#E41B17>"+strVibration+"</font>");

                        Spanned formattedSound;
                        String strSound=getString(R.string.options_short_sound);
                        if(sound_manual) formattedSound=Html.fromHtml("<font color=#348017>"+strSound+"</font>");
                        else formattedSound=Html.fromHtml("<font color=#E41B17>"+strSound+"</font>");

                        String strEnabled=getString(R.string.options_enabled);
                        strEnabled="<font color=#348017>"+strEnabled+"</font>";

                        CharSequence formattedResult=TextUtils.concat(Html.fromHtml(strEnabled),", ",formattedText,", ",formattedVibrate,", ",formattedSound);

                        modifyScreen.setSummary(formattedResult);

                    }else{ // Notifications are disabled
                        String strDisabled=getString(R.string.options_disabled);
                        strDisabled="<font color=#E41B17>"+strDisabled+"</font>";
                        modifyScreen.setSummary(Html.fromHtml(strDisabled));
                    }
                    // Setting a summary on a preference inside a nested screen does not redraw the
                    // top-level list by itself. Notifying the root adapter makes the list redraw
                    // with the new text.
                    BaseAdapter adapter=(BaseAdapter) settingsFragment.getPreferenceScreen().getRootAdapter();
                    adapter.notifyDataSetChanged();
                }
            }


            // Mirrors the manual block for the official keys. With "eqn_system_of_units", both
            // blocks run, one after the other.
            if(key.equals("eqn_notify_official") || key.equals("eqn_notify_radius_official")
                    || key.equals("eqn_notify_vibrate_official") || key.equals("eqn_notify_sound_official")
                    || key.equals("eqn_system_of_units")){

                SharedPreferences sharedPrefs2=PreferenceManager.getDefaultSharedPreferences(thisContext);
                boolean enabled=sharedPrefs2.getBoolean("eqn_notify_official",true);

                String summary3="";
                // A missing official screen skips both the summary and the adapter refresh below.
                Preference modifyScreen=settingsFragment.getPreferenceManager().findPreference("eqn_notify_official_screen");
                if(modifyScreen!=null){
                    if(enabled){

                        String systemOfUnits=sharedPrefs2.getString("eqn_system_of_units","0");

                        String default_radius_official="0";
                        String noti_official_radius_kilometers=sharedPrefs2.getString("eqn_notify_radius_official",default_radius_official);

                        boolean noti_official_vibrate=sharedPrefs2.getBoolean("eqn_notify_vibrate_official",false);  // Vibrate disabled by default
                        boolean sound_official=sharedPrefs2.getBoolean("eqn_notify_sound_official",false);  // Sound disabled by default

                        String[] km_radius=getResources().getStringArray(R.array.radius);
                        String[] km_radius_imperial=getResources().getStringArray(R.array.radius_imperial);

                        if(noti_official_radius_kilometers.equals("50")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[0];  // Kilometers
                            else summary3=summary3+km_radius_imperial[0];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("100")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[1];  // Kilometers
                            else summary3=summary3+km_radius_imperial[1];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("200")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[2];  // Kilometers
                            else summary3=summary3+km_radius_imperial[2];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("300")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[3];  // Kilometers
                            else summary3=summary3+km_radius_imperial[3];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("400")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[4];  // Kilometers
                            else summary3=summary3+km_radius_imperial[4];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("500")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[5];  // Kilometers
                            else summary3=summary3+km_radius_imperial[5];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("600")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[6];  // Kilometers
                            else summary3=summary3+km_radius_imperial[6];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("700")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[7];  // Kilometers
                            else summary3=summary3+km_radius_imperial[7];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("800")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[8];  // Kilometers
                            else summary3=summary3+km_radius_imperial[8];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("1000")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[9];  // Kilometers
                            else summary3=summary3+km_radius_imperial[9];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("2000")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[10];  // Kilometers
                            else summary3=summary3+km_radius_imperial[10];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("4000")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[11];  // Kilometers
                            else summary3=summary3+km_radius_imperial[11];  // Miles
                        }

                        if(noti_official_radius_kilometers.equals("100000")){
                            if(systemOfUnits.equals("0")) summary3=summary3+km_radius[12];  // Kilometers
                            else summary3=summary3+km_radius_imperial[12];  // Miles
                        }

                        summary3="<font color=#348017>"+summary3+"</font>";
                        Spanned formattedText=Html.fromHtml(summary3);
                        Spanned formattedVibrate;

                        String strVibration=getString(R.string.options_short_vibration);
                        if(noti_official_vibrate) formattedVibrate=Html.fromHtml("<font color=#348017>"+strVibration+"</font>");
                        else formattedVibrate=Html.fromHtml("<font color=#E41B17>"+strVibration+"</font>");

                        Spanned formattedSound;
                        String strSound=getString(R.string.options_short_sound);
                        if(sound_official) formattedSound=Html.fromHtml("<font color=#348017>"+strSound+"</font>");
                        else formattedSound=Html.fromHtml("<font color=#E41B17>"+strSound+"</font>");

                        String strEnabled=getString(R.string.options_enabled);
                        strEnabled="<font color=#348017>"+strEnabled+"</font>";

                        CharSequence formattedResult=TextUtils.concat(Html.fromHtml(strEnabled),", ",formattedText,", ",formattedVibrate,", ",formattedSound);

                        modifyScreen.setSummary(formattedResult);
                    }else{ // Notifications are disabled
                        String strDisabled=getString(R.string.options_disabled);
                        strDisabled="<font color=#E41B17>"+strDisabled+"</font>";
                        modifyScreen.setSummary(Html.fromHtml(strDisabled));
                    }
                    // Same redraw of the root list as after the manual summary.
                    BaseAdapter adapter=(BaseAdapter) settingsFragment.getPreferenceScreen().getRootAdapter();
                    adapter.notifyDataSetChanged();
                }
            }


            // Only the personal chat switch updates this summary; other chat keys leave it alone.
            if(key.equals("chat_notify_new_messages_personal")){

                SharedPreferences sharedPrefs2=PreferenceManager.getDefaultSharedPreferences(thisContext);
                boolean enabled=sharedPrefs2.getBoolean("chat_notify_new_messages_personal",true);

                // The on/off labels and colours match the personal chat part of updateSummaries.
                Preference modifyScreen=settingsFragment.getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
                if(modifyScreen!=null){
                    if(enabled){
                        String strEnabled=getString(R.string.options_enabled);
                        strEnabled="<font color=#348017>"+strEnabled+"</font>";
                        modifyScreen.setSummary(Html.fromHtml(strEnabled));
                    }else{
                        String strDisabled=getString(R.string.options_disabled);
                        strDisabled="<font color=#E41B17>"+strDisabled+"</font>";
                        modifyScreen.setSummary(Html.fromHtml(strDisabled));
                    }
                    BaseAdapter adapter=(BaseAdapter) settingsFragment.getPreferenceScreen().getRootAdapter();
                    adapter.notifyDataSetChanged();
                }
            }


            // Swaps the labels of all five radius lists when the unit system changes. The stored
            // radius values are not touched, so a saved "200" shows the matching label in the new
            // units.
            if(key.equals("eqn_system_of_units")){
                SharedPreferences sharedPrefs2=PreferenceManager.getDefaultSharedPreferences(thisContext);
                String systemOfUnits=sharedPrefs2.getString("eqn_system_of_units","0");
                // "0" selects kilometre labels and any other value selects imperial, the same test
                // used for the summaries above.
                if(systemOfUnits.equals("0")){
                    String[] km_radius=getResources().getStringArray(R.array.radius);
                    ListPreference list1=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_manual");
                    if(list1!=null) list1.setEntries(km_radius);
                    ListPreference list2=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_official");
                    if(list2!=null) list2.setEntries(km_radius);
                    ListPreference list3=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                    if(list3!=null) list3.setEntries(km_radius);
                    ListPreference list4=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                    if(list4!=null) list4.setEntries(km_radius);
                    ListPreference list5=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_sig");
                    if(list5!=null) list5.setEntries(km_radius);
                }else{
                    String[] km_radius=getResources().getStringArray(R.array.radius_imperial);
                    ListPreference list1=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_manual");
                    if(list1!=null) list1.setEntries(km_radius);
                    ListPreference list2=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_official");
                    if(list2!=null) list2.setEntries(km_radius);
                    ListPreference list3=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                    if(list3!=null) list3.setEntries(km_radius);
                    ListPreference list4=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                    if(list4!=null) list4.setEntries(km_radius);
                    ListPreference list5=(ListPreference) settingsFragment.getPreferenceManager().findPreference("eqn_notify_radius_sig");
                    if(list5!=null) list5.setEntries(km_radius);
                }
                // Redraws the root list so the list labels and the summaries rebuilt above show at
                // once.
                BaseAdapter adapter=(BaseAdapter) settingsFragment.getPreferenceScreen().getRootAdapter();
                adapter.notifyDataSetChanged();
            }


            // A substring test, so any changed key containing "provider" triggers the rebuild, not
            // only the 22 keys read below.
            if(key.contains("provider")){
                SharedPreferences sharedPrefs2=PreferenceManager.getDefaultSharedPreferences(thisContext);

                boolean provider_usgs=sharedPrefs2.getBoolean("provider_usgs",true);
                boolean provider_emsc=sharedPrefs2.getBoolean("provider_emsc",true);
                boolean provider_ingv=sharedPrefs2.getBoolean("provider_ingv",true);
                boolean provider_ign=sharedPrefs2.getBoolean("provider_ign",true);
                boolean provider_csi=sharedPrefs2.getBoolean("provider_csi",true);
                boolean provider_jma=sharedPrefs2.getBoolean("provider_jma",true);
                boolean provider_ineter=sharedPrefs2.getBoolean("provider_ineter",true);
                boolean provider_ssn=sharedPrefs2.getBoolean("provider_ssn",true);
                boolean provider_sgc=sharedPrefs2.getBoolean("provider_sgc",true);
                boolean provider_rsn=sharedPrefs2.getBoolean("provider_rsn",true);
                boolean provider_csn=sharedPrefs2.getBoolean("provider_csn",true);
                boolean provider_funvisis=sharedPrefs2.getBoolean("provider_funvisis",true);
                boolean provider_geonet=sharedPrefs2.getBoolean("provider_geonet",true);
                boolean provider_inpres=sharedPrefs2.getBoolean("provider_inpres",true);
                boolean provider_igepn=sharedPrefs2.getBoolean("provider_igepn",true);
                boolean provider_phivolcs=sharedPrefs2.getBoolean("provider_phivolcs",true);
                boolean provider_igp=sharedPrefs2.getBoolean("provider_igp",true);
                boolean provider_uasd=sharedPrefs2.getBoolean("provider_uasd",true);
                boolean provider_rspr=sharedPrefs2.getBoolean("provider_rspr",true);
                boolean provider_bdtim=sharedPrefs2.getBoolean("provider_bdtim",true);
                boolean provider_ncs=sharedPrefs2.getBoolean("provider_ncs",true);
                boolean provider_uoa=sharedPrefs2.getBoolean("provider_uoa",true);

                // Update agencies list

                String list_of_agencies="";
                // The list is built in the same fixed order and format as in updateSummaries, so
                // both paths produce identical text for the same stored values.
                Preference agencies_screen=settingsFragment.getPreferenceManager().findPreference("eqn_notify_agencies_list");
                if(agencies_screen!=null){

                    if(provider_bdtim){
                        String strEnabled2=getString(R.string.provider_bdtim_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_bdtim_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_csi){
                        String strEnabled2=getString(R.string.provider_csi_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_csi_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_csn){
                        String strEnabled2=getString(R.string.provider_csn_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_csn_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_emsc){
                        String strEnabled2=getString(R.string.provider_emsc_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_emsc_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_funvisis){
                        String strEnabled2=getString(R.string.provider_funvisis_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_funvisis_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_geonet){
                        String strEnabled2=getString(R.string.provider_geonet_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_geonet_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_igepn){
                        String strEnabled2=getString(R.string.provider_igepn_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_igepn_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_igp){
                        String strEnabled2=getString(R.string.provider_igp_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_igp_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_inpres){
                        String strEnabled2=getString(R.string.provider_inpres_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_inpres_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_ign){
                        String strEnabled2=getString(R.string.provider_ign_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_ign_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_ineter){
                        String strEnabled2=getString(R.string.provider_ineter_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_ineter_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_ingv){
                        String strEnabled2=getString(R.string.provider_ingv_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_ingv_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_jma){
                        String strEnabled2=getString(R.string.provider_jma_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_jma_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_ncs){
                        String strEnabled2=getString(R.string.provider_ncs_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_ncs_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_phivolcs){
                        String strEnabled2=getString(R.string.provider_phivolcs_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_phivolcs_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_rsn){
                        String strEnabled2=getString(R.string.provider_rsn_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_rsn_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_rspr){
                        String strEnabled2=getString(R.string.provider_rspr_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_rspr_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_sgc){
                        String strEnabled2=getString(R.string.provider_sgc_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_sgc_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_ssn){
                        String strEnabled2=getString(R.string.provider_ssn_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_ssn_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_uasd){
                        String strEnabled2=getString(R.string.provider_uasd_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_uasd_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_uoa){
                        String strEnabled2=getString(R.string.provider_uoa_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }else{
                        String strDisabled=getString(R.string.provider_uoa_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                        list_of_agencies=list_of_agencies+", ";
                    }

                    if(provider_usgs){
                        String strEnabled2=getString(R.string.provider_usgs_short);
                        list_of_agencies=list_of_agencies+"<font color=#348017>"+strEnabled2+"</font>";
                    }else{
                        String strDisabled=getString(R.string.provider_usgs_short);
                        list_of_agencies=list_of_agencies+"<font color=#E41B17>"+strDisabled+"</font>";
                    }

                    // Replaces the whole agencies summary. A single toggled provider changes only
                    // the colour of its own name.
                    agencies_screen.setSummary(Html.fromHtml(list_of_agencies));

                    // The refresh goes through the official screen's root adapter. The cast needs
                    // that key to be a PreferenceScreen in the XML; any other type throws
                    // ClassCastException.
                    PreferenceScreen modifyScreen=
                            (PreferenceScreen) settingsFragment.getPreferenceManager().findPreference("eqn_notify_official_screen");
                    if(modifyScreen!=null){
                        BaseAdapter adapter=(BaseAdapter) modifyScreen.getRootAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            }


            // Looked up by the changed key. Keys with no matching preference in the hierarchy give
            // null and skip the ringtone branch.
            Preference connectionPref=findPreference(key);
            // Show the title of the selected sound
            if(connectionPref instanceof RingtonePreference){
                // The stored value is read back as a string. For a silent choice written by
                // onActivityResult, it is the empty string rather than null.
                String stringValue=sharedPreferences.getString(connectionPref.getKey(),null);
                if(stringValue!=null){
                    Uri uri=null;
                    // Uses the same path conversion as the picker methods. A value with the marker
                    // at index 0 leaves uri as null.
                    if(stringValue.contains("storage/emulated/0/")){
                        int i0=stringValue.lastIndexOf("storage/emulated/0/");
                        if(i0>0){
                            String root=Environment.getExternalStorageDirectory().toString();
                            int nchar=19;
                            String fullName=root+"/"+stringValue.substring(i0+nchar);
                            File file1=new File(fullName);
                            uri=(FileProvider.getUriForFile(thisContext.getApplicationContext(),thisContext.getPackageName()+".fileprovider",file1));
                        }
                    }else uri=Uri.parse(stringValue);
                    // The summary shows the title the ringtone reports, not the raw stored value,
                    // so the user sees a sound name instead of a URI.
                    Ringtone ringtone=RingtoneManager.getRingtone(thisContext,uri);
                    connectionPref.setSummary(ringtone.getTitle(thisContext));
                }
            }
            // Refresh the nested preference screens
            PreferenceScreen modifyScreen2=(PreferenceScreen) this.getPreferenceManager().findPreference("eqn_earthquake_notifications");
            // Each nested screen is refreshed on every change, whatever the key. The casts need
            // these keys to be PreferenceScreen entries in the XML.
            if(modifyScreen2!=null){
                BaseAdapter adapter=(BaseAdapter) modifyScreen2.getRootAdapter();
                adapter.notifyDataSetChanged();
            }
            // Refreshes the chat screen, which holds the chat ringtone preferences whose summaries
            // may have just changed.
            PreferenceScreen modifyScreen3=(PreferenceScreen) this.getPreferenceManager().findPreference("eqn_chat_notifications");
            if(modifyScreen3!=null){
                BaseAdapter adapter=(BaseAdapter) modifyScreen3.getRootAdapter();
                adapter.notifyDataSetChanged();
            }

            // Refreshes the alarm screen in the same way; a missing key is skipped.
            PreferenceScreen modifyScreen4=(PreferenceScreen) this.getPreferenceManager().findPreference("eqn_alarms");
            if(modifyScreen4!=null){
                BaseAdapter adapter=(BaseAdapter) modifyScreen4.getRootAdapter();
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Sends the user to the system location settings page. No result is awaited, and nothing
         * in this app's preferences changes.
         */
        private boolean openLocationSettings(Preference preference){

            Intent intent=new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK starts the settings page in its own task, apart from this
            // activity's back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return(true);
        }


        private boolean onAlarmVolumeClick(Preference preference){

            Activity thisActivity=getActivity();
            if(thisActivity!=null){
                AudioManager mgr=(AudioManager) thisActivity.getSystemService(Context.AUDIO_SERVICE);
                if(mgr!=null){
                    // With ADJUST_SAME and FLAG_SHOW_UI this only brings up the system slider for
                    // the alarm stream and leaves the level as it is.
                    mgr.adjustStreamVolume(AudioManager.STREAM_ALARM,AudioManager.ADJUST_SAME,AudioManager.FLAG_SHOW_UI);
                }
            }

            return(true);
        }


        /**
         * Shows the system volume slider for the media stream. Because ADJUST_SAME is used, the
         * level itself stays as it is.
         */
        private boolean onManualVolumeClick(Preference preference){

            Activity thisActivity=getActivity();
            if(thisActivity!=null){
                AudioManager mgr=(AudioManager) thisActivity.getSystemService(Context.AUDIO_SERVICE);
                if(mgr!=null){
                    // STREAM_MUSIC is the stream these buttons adjust for spoken alerts. Speech
                    // from speak without a stream parameter in the params bundle normally plays on
                    // it.
                    mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_SAME,AudioManager.FLAG_SHOW_UI);
                }
            }
            return(true);
        }

        /**
         * Speaks the official-alert test phrase. Setup is split in two: the constructor returns at
         * once, and speakOfficialTest runs later, when the engine reports its init status.
         */
        private boolean onOfficialTtsTestClick(Preference preference){

            // Every tap releases the previous engine, then creates a new one and replaces tts. The
            // init callback and the progress listener both read the field, so they act on the
            // most recently created instance.
            if(tts!=null) tts.shutdown();
            // getActivity supplies the context. The init listener is this::speakOfficialTest,
            // which reads tts after this assignment has run.
            tts=new TextToSpeech(getActivity(),this::speakOfficialTest);
            // The listener is set right after construction, before init finishes, so it is in
            // place before the utterance is queued.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
                @Override
                public void onStart(String utteranceId){

                }

                // Once the phrase finishes, the engine is stopped and released, so a single test
                // does not keep the engine bound.
                @Override
                public void onDone(String utteranceId){

                    if(tts!=null){
                        tts.stop();
                        tts.shutdown();
                    }
                }

                // The error path releases the engine the same way, so a failed utterance also
                // frees it.
                @Override
                public void onError(String utteranceId){

                    if(tts!=null){
                        tts.stop();
                        tts.shutdown();
                    }
                }
            });
            return(true);
        }

        /**
         * Init callback for the official test. A status of TextToSpeech.ERROR skips everything, so
         * nothing is spoken.
         */
        private void speakOfficialTest(int i){

            if(i!=TextToSpeech.ERROR){
                // current_language is a string resource, so its value follows the app's resource
                // locale. It picks the speech locale below.
                String thisLanguage=getString(R.string.current_language);
                // The language codes are checked one after another. If none match, setLanguage is
                // never called and the engine keeps its default language.
                if(thisLanguage.equals("eng")) tts.setLanguage(Locale.ENGLISH);
                if(thisLanguage.equals("ita")) tts.setLanguage(Locale.ITALIAN);
                // For the codes without a Locale constant, a Locale is built from the code string
                // as it stands.
                if(thisLanguage.equals("es")){
                    Locale locale=new Locale("es");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("tr")){
                    Locale locale=new Locale("tr");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("el")){
                    Locale locale=new Locale("el");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("fr")){
                    Locale locale=new Locale("fr");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("in")){
                    Locale locale=new Locale("in");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("hr")){
                    Locale locale=new Locale("hr");
                    tts.setLanguage(locale);
                }
                // A rate of 1 is the normal speaking speed.
                float rate=1;
                tts.setSpeechRate(rate);
                // QUEUE_FLUSH drops anything queued on this engine first. The utterance id "tts"
                // makes the progress listener's onDone and onError fire for this phrase, and those
                // release the engine.
                tts.speak(getString(R.string.options_tts_test_official),TextToSpeech.QUEUE_FLUSH,null,"tts");
            }
        }


        /**
         * Same media stream slider as the other spoken-alert volume buttons; the level stays
         * unchanged.
         */
        private boolean onOfficialVolumeClick(Preference preference){

            Activity thisActivity=getActivity();
            if(thisActivity!=null){
                AudioManager mgr=(AudioManager) thisActivity.getSystemService(Context.AUDIO_SERVICE);
                if(mgr!=null){
                    mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_SAME,AudioManager.FLAG_SHOW_UI);
                }
            }
            return(true);
        }


        /**
         * Speaks the manual-alert test phrase with the same engine lifecycle as the official test,
         * but with speakManualTest as the init callback.
         */
        private boolean onManualTtsTestClick(Preference preference){

            // Every tap releases the previous engine, then creates a new one and replaces tts. The
            // init callback and the progress listener both read the field, so they act on the
            // most recently created instance.
            if(tts!=null) tts.shutdown();
            // Replaces the shared engine field. Any earlier engine was released just above.
            tts=new TextToSpeech(getActivity(),this::speakManualTest);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
                @Override
                public void onStart(String utteranceId){

                }

                @Override
                public void onDone(String utteranceId){

                    if(tts!=null){
                        tts.stop();
                        tts.shutdown();
                    }
                }

                @Override
                public void onError(String utteranceId){

                    if(tts!=null){
                        tts.stop();
                        tts.shutdown();
                    }
                }
            });
            return(true);
        }

        /**
         * Init callback for the manual test. It selects the locale like the official test and
         * speaks options_tts_test_manual.
         */
        private void speakManualTest(int i){

            if(i!=TextToSpeech.ERROR){
                String thisLanguage=getString(R.string.current_language);
                if(thisLanguage.equals("eng")) tts.setLanguage(Locale.ENGLISH);
                if(thisLanguage.equals("ita")) tts.setLanguage(Locale.ITALIAN);
                if(thisLanguage.equals("es")){
                    Locale locale=new Locale("es");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("tr")){
                    Locale locale=new Locale("tr");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("el")){
                    Locale locale=new Locale("el");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("fr")){
                    Locale locale=new Locale("fr");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("in")){
                    Locale locale=new Locale("in");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("hr")){
                    Locale locale=new Locale("hr");
                    tts.setLanguage(locale);
                }
                float rate=1;
                tts.setSpeechRate(rate);
                tts.speak(getString(R.string.options_tts_test_manual),TextToSpeech.QUEUE_FLUSH,null,"tts");
            }
        }


        /**
         * Volume button for network spoken alerts. It shows the media stream slider without
         * changing the level.
         */
        private boolean onEqnVolumeClick(Preference preference){

            Activity thisActivity=getActivity();
            if(thisActivity!=null){
                AudioManager mgr=(AudioManager) thisActivity.getSystemService(Context.AUDIO_SERVICE);
                if(mgr!=null){
                    mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_SAME,AudioManager.FLAG_SHOW_UI);
                }
            }
            return(true);
        }

        /**
         * Speaks the network-alert test phrase with the same engine lifecycle as the other two
         * tests, using speakNetworkTest as the init callback.
         */
        private boolean onEqnTtsTestClick(Preference preference){

            // Every tap releases the previous engine, then creates a new one and replaces tts. The
            // init callback and the progress listener both read the field, so they act on the
            // most recently created instance.
            if(tts!=null) tts.shutdown();
            tts=new TextToSpeech(getActivity(),this::speakNetworkTest);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
                @Override
                public void onStart(String utteranceId){

                }

                @Override
                public void onDone(String utteranceId){

                    if(tts!=null){
                        tts.stop();
                        tts.shutdown();
                    }
                }

                @Override
                public void onError(String utteranceId){

                    if(tts!=null){
                        tts.stop();
                        tts.shutdown();
                    }
                }
            });
            return(true);
        }

        /**
         * Init callback for the network test. It applies the same locale choice and speaks
         * options_tts_test_network; an ERROR status skips it.
         */
        private void speakNetworkTest(int i){

            if(i!=TextToSpeech.ERROR){
                String thisLanguage=getString(R.string.current_language);
                if(thisLanguage.equals("eng")) tts.setLanguage(Locale.ENGLISH);
                if(thisLanguage.equals("ita")) tts.setLanguage(Locale.ITALIAN);
                if(thisLanguage.equals("es")){
                    Locale locale=new Locale("es");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("tr")){
                    Locale locale=new Locale("tr");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("el")){
                    Locale locale=new Locale("el");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("fr")){
                    Locale locale=new Locale("fr");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("in")){
                    Locale locale=new Locale("in");
                    tts.setLanguage(locale);
                }
                if(thisLanguage.equals("hr")){
                    Locale locale=new Locale("hr");
                    tts.setLanguage(locale);
                }
                float rate=1;
                tts.setSpeechRate(rate);
                // Uses the same flush mode and utterance id as the other tests, so the progress
                // listener set in onEqnTtsTestClick releases the engine afterwards.
                tts.speak(getString(R.string.options_tts_test_network),TextToSpeech.QUEUE_FLUSH,null,"tts");
            }
        }


        /**
         * Static because it uses nothing from the fragment. It only closes the dialog passed in,
         * which the low-magnitude warning relies on as its sole exit.
         */
        private static void dismissDialog(DialogInterface dialog,int which){

            dialog.dismiss();
        }


    }

}
