/*
 * Robolectric tests that open the two preference screens, SettingsActivity_fragment and
 * SettingsActivity_fragment_o, and check what their rows show and start. Checked are coloured
 * summaries built from stored preferences, summaries rebuilt after a change, the pickers, volume,
 * location, speech and channel intents, a time row, and the work done on pause. The helpers find
 * rows in the PreferenceFragment placed at android.R.id.content and click them through the
 * framework's own click path. Where a test needs stored values, it writes them before building the
 * activity, so the screen reads them when it is created.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Keeps each volume call, which the framework shadow does not record. */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * Static because Robolectric creates the shadow itself, so the list outlives a single test
         * and must be cleared before use; each entry reads "stream,direction,flags", e.g.
         * STREAM_ALARM 4, ADJUST_SAME 0 and FLAG_SHOW_UI 1 give "4,0,1".
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        @Override
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            calls.add(stream + "," + direction + "," + flags);
            // Passing the call on keeps the framework shadow's own volume handling, so recording
            // changes nothing else.
            super.adjustStreamVolume(stream, direction, flags);
        }
    }

    /**
     * The application's default preferences, the store that the stored summaries in these tests
     * are read from.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Preference find(Activity activity, String key) {
        // Casts the fragment at android.R.id.content, so it only works once setup() has attached
        // the preference fragment; an unknown key gives a null row.
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    static void click(Activity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // performClick with the screen runs the same path as a tap, opening a row's dialog or
        // firing its click listener.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
    }

    /** Types the text into the row's own dialog and confirms it. */
    static void enter(Activity activity, String key, String text) {
        // Clicking first creates and shows the row's dialog, so getEditText and getDialog below
        // refer to that open dialog.
        click(activity, key);
        EditTextPreference row = (EditTextPreference) find(activity, key);
        row.getEditText().setText(text);
        ((AlertDialog) row.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click, so stored values and summaries are updated
        // before the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    private static int colorOf(CharSequence text, String word) {
        // Uses the first occurrence of the word, so a word that also appears earlier in the text
        // would read the wrong span.
        int at = text.toString().indexOf(word);
        // Takes the first ForegroundColorSpan over the word's first character; an uncoloured word
        // gives an empty array and this index throws.
        return ((Spanned) text).getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void screensOpenWithEmojiTitlesAndStoredSummaries() {
        // Units "1" turn stored kilometres into miles: 500 km × 0.6214 ≈ 310.7, shown as 311
        // miles.
        prefs().edit().putString("eqn_system_of_units", "1").putString("eqn_notify_radius_manual", "500")
                .putBoolean("eqn_notify_vibrate_manual", true).putBoolean("provider_csi", false).commit();
        Activity activity = Robolectric.buildActivity(SettingsActivity_fragment.class).setup().get();

        assertEquals("\uD83D\uDD14 Earthquake notifications", find(activity, "eqn_earthquake_notifications").getTitle().toString());
        assertEquals("\uD83D\uDEA8 Alarms", find(activity, "eqn_alarms").getTitle().toString());
        CharSequence manual = find(activity, "eqn_notify_manual_screen").getSummary();
        assertEquals("Enabled, 311 miles, Vibration, Sound", manual.toString());
        // Vibration is stored true and shows green; provider_csi stored false shows CSI in red,
        // while CSN keeps green.
        assertEquals(0xFF348017, colorOf(manual, "Vibration"));
        assertEquals(0xFFE41B17, colorOf(manual, "Sound"));
        assertEquals("Enabled, 621 miles, Vibration, Sound", find(activity, "eqn_notify_official_screen").getSummary().toString());
        CharSequence agencies = find(activity, "eqn_notify_agencies_list").getSummary();
        // Only the start and end of the agency list are fixed here.
        assertTrue(agencies.toString().startsWith("BDTIM, CSI, CSN, EMSC, "));
        assertTrue(agencies.toString().endsWith(", UASD, UoA, USGS"));
        assertEquals(0xFFE41B17, colorOf(agencies, "CSI"));
        assertEquals(0xFF348017, colorOf(agencies, "CSN"));
        assertEquals("Alert for earthquakes felt within 62 miles", find(activity, "eqn_notify_near").getSummary());
        // getEntry gives the label of the stored choice, already converted to miles.
        assertEquals("186 miles", ((ListPreference) find(activity, "eqn_notify_radius_sig")).getEntry());

        // The second screen reads the same preferences but its manual summary has no vibration or
        // sound parts, and the alarm screen shows Disabled.
        Activity o = Robolectric.buildActivity(SettingsActivity_fragment_o.class).setup().get();
        assertEquals("\uD83C\uDF0F Data and map", find(o, "eqn_datamap").getTitle().toString());
        assertEquals("Enabled, 311 miles", find(o, "eqn_notify_manual_screen").getSummary().toString());
        assertEquals("Disabled", find(o, "eqn_alarm_screen").getSummary().toString());
    }

    @Test
    public void theScreenComesBackAfterItsProcessEnded() {
        Bundle state = new Bundle();
        // Saves the first activity's state to the bundle, as the system does before it ends the
        // process.
        Robolectric.buildActivity(SettingsActivity_fragment.class).setup().saveInstanceState(state);
        // a new process starts without the fragment of the last one
        ReflectionHelpers.setStaticField(SettingsActivity_fragment.class, "settingsFragment", null);
        // Rebuilding from the saved bundle must still produce summaries; nothing is stored, so the
        // distance stays in km.
        Activity activity = Robolectric.buildActivity(SettingsActivity_fragment.class).setup(state).get();
        assertEquals("Enabled, 300 km, Vibration, Sound", find(activity, "eqn_notify_manual_screen").getSummary().toString());
    }

    @Test
    public void changesRebuildSummariesAndLowMagnitudeWarns() {
        Activity activity = Robolectric.buildActivity(SettingsActivity_fragment.class).setup().get();
        // With no stored values the manual radius shows the default of 300 km.
        assertEquals("Enabled, 300 km, Vibration, Sound", find(activity, "eqn_notify_manual_screen").getSummary().toString());

        prefs().edit().putString("eqn_notify_radius_manual", "100000").commit();
        // The summary changes right after commit, so the screen reacts to preference changes while
        // it is open.
        assertEquals("Enabled, Any distance, Vibration, Sound", find(activity, "eqn_notify_manual_screen").getSummary().toString());
        prefs().edit().putBoolean("eqn_notify_official", false).commit();
        assertEquals("Disabled", find(activity, "eqn_notify_official_screen").getSummary().toString());
        prefs().edit().putBoolean("provider_usgs", false).commit();
        assertEquals(0xFFE41B17, colorOf(find(activity, "eqn_notify_agencies_list").getSummary(), "USGS"));
        prefs().edit().putString("eqn_system_of_units", "1").commit();
        // Switching units after creation relabels the list entries too; the second entry now reads
        // 62 miles.
        assertEquals("62 miles", ((ListPreference) find(activity, "eqn_notify_radius_alarm")).getEntries()[1]);

        prefs().edit().putString("eqn_notify_magnitude", "2.0").commit();
        // 2.0 is not below the limit, so no dialog has been shown in this test yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        prefs().edit().putString("eqn_notify_magnitude", "1.5").commit();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("With a magnitude below 2 you may get many notifications.", shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(warning.isShowing());
        // Dismissing the warning with the negative button closes it but keeps the stored 1.5.
        assertEquals("1.5", prefs().getString("eqn_notify_magnitude", ""));
    }

    @Test
    public void soundRowStartsThePickerAndStoresThePick() {
        // A file URI is stored; the picker must receive it through the app's FileProvider
        // authority, because a file URI passed to another app throws on newer Android.
        prefs().edit().putString("eqn_notify_sound_name", "file:///storage/emulated/0/Notifications/bell.ogg").commit();
        Activity activity = Robolectric.buildActivity(SettingsActivity_fragment.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        click(activity, "eqn_notify_sound_name");
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Each sound row uses its own request code, 100001 here and 100005 for the personal chat
        // row, so the result can be matched to the row.
        assertEquals(100001, picker.requestCode);
        Uri existing = picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        assertEquals("com.solvono.distquakenoads.fileprovider", existing.getAuthority());

        click(activity, "chat_notify_sound_name_personal");
        picker = shadow.getNextStartedActivityForResult();
        assertEquals(100005, picker.requestCode);
        Uri bell = Uri.parse("content://media/internal/audio/media/7");
        // receiveResult delivers the pick to onActivityResult, which stores the picked URI as a
        // string under that row's key.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        assertEquals(bell.toString(), prefs().getString("chat_notify_sound_name_personal", null));
    }

    @Test
    @Config(shadows = RecordingAudioManager.class)
    public void volumeLocationAndSpokenTestRowsStartWhatTheyName() {
        // The static list keeps entries from earlier tests that used this shadow.
        RecordingAudioManager.calls.clear();
        Activity activity = Robolectric.buildActivity(SettingsActivity_fragment.class).setup().get();

        click(activity, "eqn_alarm_volume");
        click(activity, "eqn_tts_volume_manual");
        // Direction 0 with FLAG_SHOW_UI only shows the system volume slider; the alarm row uses
        // STREAM_ALARM and the speech row STREAM_MUSIC, in click order.
        assertEquals(List.of(AudioManager.STREAM_ALARM + ",0," + AudioManager.FLAG_SHOW_UI,
                AudioManager.STREAM_MUSIC + ",0," + AudioManager.FLAG_SHOW_UI), RecordingAudioManager.calls);

        click(activity, "eqn_geolocation_settings");
        Intent location = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
        // The location settings screen is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((location.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        click(activity, "eqn_tts_test_official");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not report init by itself, so the test delivers SUCCESS; the test text
        // is expected only after that.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Earthquake reported by an agency. This is a test.", tts.getLastSpokenText());

        Activity o = Robolectric.buildActivity(SettingsActivity_fragment_o.class).setup().get();
        click(o, "eqn_tts_test_eqn");
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Earthquake detected by the network. This is a test.", tts.getLastSpokenText());
    }

    @Test
    public void channelRowOpensTheChannelsSystemSettings() {
        Activity o = Robolectric.buildActivity(SettingsActivity_fragment_o.class).setup().get();
        o.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("User reports", "User reports", NotificationManager.IMPORTANCE_HIGH));

        click(o, "eqn_notify_channel_change_settings");
        // With only the User reports channel created, this row starts no activity.
        assertNull(shadowOf(o).getNextStartedActivity());
        click(o, "eqn_notify_channel_change_settings_manual");
        Intent intent = shadowOf(o).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        // The channel id and the app package go as extras, so the system opens that channel's own
        // settings page.
        assertEquals("User reports", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals("com.solvono.distquakenoads", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void timePreferenceStoresThePickedTime() {
        Activity activity = Robolectric.buildActivity(SettingsActivity_fragment.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Built from attributes with key quiet_from and default "7:30", so the default shows as
        // the summary until something is stored.
        TimePreference time = new TimePreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "quiet_from").addAttribute(android.R.attr.defaultValue, "7:30").build());
        fragment.getPreferenceScreen().addPreference(time);
        assertEquals("7:30", time.getSummary());

        time.performClick(fragment.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) time.getDialog();
        // The dialog's view is the TimePicker, which starts from the current value, hour 7.
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        assertEquals(7, picker.getHour());
        picker.setHour(9);
        picker.setMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The time is stored as hour and minute without padding, so 9 and 5 give "9:5", while the
        // summary pads the minute to "9:05".
        assertEquals("9:5", prefs().getString("quiet_from", null));
        assertEquals("9:05", time.getSummary());

        TimePreference again = new TimePreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "quiet_from").addAttribute(android.R.attr.defaultValue, "7:30").build());
        fragment.getPreferenceScreen().addPreference(again);
        // A new row with the same key reads the stored "9:5" instead of its default and shows it
        // as 9:05.
        assertEquals("9:05", again.getSummary());
    }

    @Test
    public void leavingAScreenFlagsTheUploadAndDeletesTheCache() throws Exception {
        // Both screens are checked: each must do the same work on pause.
        for (Class<? extends Activity> screen : List.of(SettingsActivity_fragment.class, SettingsActivity_fragment_o.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Activity activity = controller.get();
            SharedPreferences main = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            // The flag starts false, so only the pause can make it true.
            main.edit().putBoolean("eqn_upload_options", false).commit();
            File cache = new File(activity.getApplicationInfo().dataDir + "/files/cache_automatic5.txt");
            cache.getParentFile().mkdirs();
            // createNewFile must return true, so the file did not exist yet; in the second pass
            // this holds because the first pause deleted it.
            assertTrue(cache.createNewFile());

            // Pausing leaves the screen, which sets the upload flag in the MainActivity
            // preferences and deletes the cache file.
            controller.pause();
            assertTrue(main.getBoolean("eqn_upload_options", false));
            assertFalse(cache.exists());
        }
    }
}
