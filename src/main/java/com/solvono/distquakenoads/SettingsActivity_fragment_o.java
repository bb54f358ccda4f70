/*
 * Hosts a preference screen inside an activity and keeps the summaries of several entries in step
 * with the values stored in the default SharedPreferences. The activity only installs the
 * fragment; each time it pauses, it writes a flag to a separate preferences file and deletes a
 * cached file. The fragment attaches click handlers that open system notification-channel or
 * location settings, speak a test phrase through a shared TextToSpeech engine, or show the system
 * volume panel. It registers itself as a preference-change listener in onCreate and unregisters in
 * onDestroy. On each resume, updateSummaries rebuilds the switch, radius, near-alert and provider
 * summaries, while onSharedPreferenceChanged rewrites only what the changed key affects.
 */
package com.solvono.distquakenoads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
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
import android.text.TextUtils;
import android.util.Log;
import android.widget.BaseAdapter;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Activity whose only content is SettingsFragment, placed in android.R.id.content, so the
 * fragment's preference list fills the window without a layout of its own.
 */
public class SettingsActivity_fragment_o extends Activity {

    /**
     * Holds the fragment made by the most recent onCreate; being static, it is shared across every
     * instance of this activity and is replaced, not cleared, each time an instance is created.
     */
    private static SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, because the window is configured from it
        // during that call; setting it afterwards would leave the screen drawn with the manifest
        // or default theme.
        setTheme(R.style.Theme_MyTheme);
        super.onCreate(savedInstanceState);

        // A new fragment is created on every onCreate, including after a configuration change, and
        // replace() removes any fragment the framework restored into the same container, so only
        // one copy stays attached.
        fragment = new SettingsFragment();
        FragmentManager fragmentManager = getFragmentManager();
        // When a manager is returned, the transaction is committed asynchronously, so the
        // fragment's own onCreate runs after this method has returned.
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        // Runs on every pause, not only when the screen finishes, so the flag write and the file
        // deletion below repeat each time the user leaves.
        super.onPause();

        // Save some information in preferences
        SharedPreferences sp = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // The flag goes to the private preferences file named after MainActivity's simple class
        // name, not to the default preferences the fragment edits, so anything reading
        // "eqn_upload_options" has to open that same file. apply() updates memory at once and
        // writes to disk later.
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("eqn_upload_options", true);
        e.apply();

        // Delete the cached file from internal storage
        File file = new File(getApplicationInfo().dataDir + "/files/cache_automatic5.txt");
        // The file path is the app's data directory plus "/files/cache_automatic5.txt". delete()
        // returns false both when the file is absent and when removal fails; either way the only
        // effect is a debug log under the tag "EQN", and no exception is raised.
        boolean deleted = file.delete();
        if (!deleted) Log.d("EQN", "Cannot delete");
    }

    /**
     * Preference UI inflated from R.xml.preferences_o. Every preference is looked up by key and
     * null-checked, so a key missing from that XML simply gets no handler, title or summary
     * instead of failing.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Click handler for the channel whose id is the string resource channel_realtime. If
         * NotificationManager knows that channel, it opens the system settings page for that one
         * channel of this app. The four handlers after it follow the same steps and differ only in
         * the channel-id resource.
         */
        private boolean openRealtimeChannelSettings(Preference p) {
            NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // getNotificationChannel returns null when no channel with this id has been
                // created for the app; the click then does nothing visible.
                android.app.NotificationChannel channel = nm.getNotificationChannel(getString(R.string.channel_realtime));
                if (channel != null) {
                    // ACTION_CHANNEL_NOTIFICATION_SETTINGS needs both extras set below: the
                    // channel id picks the channel and the package name picks the app that owns
                    // it.
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            // Returning true tells the preference framework that the click was consumed. This
            // holds even when no channel was found, so the preference's default action is never
            // run as well.
            return true;
        }

        /**
         * Same flow as openRealtimeChannelSettings, with the channel id taken from
         * channel_chat_public. onCreate attaches it to
         * "chat_notify_channel_change_settings_new_messages".
         */
        private boolean openPublicChatChannelSettings(Preference p) {
            NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                android.app.NotificationChannel channel = nm.getNotificationChannel(getString(R.string.channel_chat_public));
                if (channel != null) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            return true;
        }

        /**
         * Same flow, using channel_chat_private. Attached to
         * "chat_notify_channel_change_settings_new_messages_personal".
         */
        private boolean openPrivateChatChannelSettings(Preference p) {
            NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                android.app.NotificationChannel channel = nm.getNotificationChannel(getString(R.string.channel_chat_private));
                if (channel != null) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            return true;
        }

        /**
         * Same flow, using channel_reports. It is attached to
         * "eqn_notify_channel_change_settings_manual", so the manual entry's key leads to the
         * reports channel.
         */
        private boolean openReportsChannelSettings(Preference p) {
            NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                android.app.NotificationChannel channel = nm.getNotificationChannel(getString(R.string.channel_reports));
                if (channel != null) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            return true;
        }

        /**
         * Same flow, using channel_official. Attached to
         * "eqn_notify_channel_change_settings_official".
         */
        private boolean openOfficialChannelSettings(Preference p) {
            NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                android.app.NotificationChannel channel = nm.getNotificationChannel(getString(R.string.channel_official));
                if (channel != null) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplication().getPackageName());
                    startActivity(intent);
                }
            }
            return true;
        }

        /**
         * Opens the system location-source settings page. Unlike the channel handlers, it checks
         * for nothing first, and startActivity throws ActivityNotFoundException on a device that
         * has no activity for this action.
         */
        private boolean openLocationSettings(Preference p) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK starts the settings page in a separate task rather than on
            // top of this activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }

        /**
         * The single engine shared by the three test handlers, their utterance listeners and
         * onPause. Each handler shuts down whatever the field holds before assigning a new engine,
         * and the listeners and onPause act on the engine in the field at the moment they run.
         */
        private TextToSpeech tts;

        /**
         * Speaks the options_tts_test_network phrase in the app's language. The TextToSpeech
         * constructor returns at once and binds to the speech service in the background; the
         * lambda runs once binding is done, which is why language, rate and speech are all set
         * inside it and not after the constructor. Returns true so the click counts as handled.
         */
        private boolean testNetworkTts(Preference p) {
            // Shuts down the engine from an earlier click so its service connection is released
            // before the field is overwritten; a phrase it was still speaking is cut off.
            if (tts != null) tts.shutdown();
            // status is TextToSpeech.SUCCESS or ERROR. On ERROR nothing is configured or spoken,
            // and the engine stays in the field until the next click or onPause shuts it down.
            tts = new TextToSpeech(getActivity(), status -> {
                if (status != TextToSpeech.ERROR) {
                    // current_language is a translated string resource, so the spoken language
                    // follows the app's resource locale, not the device's TTS default. Only the
                    // eight codes tested below change the language; any other value leaves the
                    // engine on its default voice.
                    String current_language = getString(R.string.current_language);

                    // The codes are distinct, so at most one setLanguage call runs. Its return
                    // value, such as LANG_MISSING_DATA or LANG_NOT_SUPPORTED, is not checked, so
                    // an unavailable language produces no message here.
                    if (current_language.equals("eng")) tts.setLanguage(Locale.ENGLISH);
                    if (current_language.equals("ita")) tts.setLanguage(Locale.ITALIAN);
                    // For codes without a Locale constant, a Locale is built from the bare
                    // language code, with no country or variant.
                    if (current_language.equals("es")) {
                        Locale l = new Locale("es");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("tr")) {
                        Locale l = new Locale("tr");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("el")) {
                        Locale l = new Locale("el");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("fr")) {
                        Locale l = new Locale("fr");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("in")) {
                        Locale l = new Locale("in");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("hr")) {
                        Locale l = new Locale("hr");
                        tts.setLanguage(l);
                    }
                    // A rate of 1 is the engine's normal speaking rate.
                    tts.setSpeechRate(1);
                    // QUEUE_FLUSH drops anything still queued on this engine before speaking. The
                    // null params bundle leaves stream and volume at the engine defaults, and the
                    // default stream is STREAM_MUSIC, the stream whose panel the TTS volume
                    // handlers show. All three test handlers use the utterance id "tts".
                    tts.speak(getString(R.string.options_tts_test_network), TextToSpeech.QUEUE_FLUSH, null, "tts");

                }
            });

            // The speech service reports progress for utterances on this engine through these
            // callbacks. onStart is left empty; onDone and onError both stop and release the
            // engine, so it is freed whether the phrase finishes or fails.
            UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    // stop() discards anything still queued and shutdown() releases the service
                    // connection; after shutdown the engine cannot speak again.
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
            };

            // The listener is attached right after construction, before the init callback runs, so
            // it is already in place by the time speak() is called inside that callback.
            tts.setOnUtteranceProgressListener(utteranceProgressListener);

            // The click returns at once; the speech happens later, once the engine has finished
            // binding.
            return true;
        }

        /**
         * Same flow as testNetworkTts, speaking the manual test phrase. The new engine replaces
         * whatever tts held before, which is released first.
         */
        private boolean testManualTts(Preference p) {
            if (tts != null) tts.shutdown();
            // The init callback repeats the language mapping of testNetworkTts exactly. The
            // mapping is copied in all three test handlers, so a new language code has to be added
            // to each of them.
            tts = new TextToSpeech(getActivity(), status -> {
                if (status != TextToSpeech.ERROR) {
                    String current_language = getString(R.string.current_language);

                    if (current_language.equals("eng")) tts.setLanguage(Locale.ENGLISH);
                    if (current_language.equals("ita")) tts.setLanguage(Locale.ITALIAN);
                    if (current_language.equals("es")) {
                        Locale l = new Locale("es");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("tr")) {
                        Locale l = new Locale("tr");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("el")) {
                        Locale l = new Locale("el");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("fr")) {
                        Locale l = new Locale("fr");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("in")) {
                        Locale l = new Locale("in");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("hr")) {
                        Locale l = new Locale("hr");
                        tts.setLanguage(l);
                    }
                    tts.setSpeechRate(1);
                    // Only the phrase resource, options_tts_test_manual, differs from the network
                    // test; the flush mode and utterance id are the same.
                    tts.speak(getString(R.string.options_tts_test_manual), TextToSpeech.QUEUE_FLUSH, null, "tts");

                }
            });

            // Same release-on-finish listener as in testNetworkTts.
            UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
            };

            tts.setOnUtteranceProgressListener(utteranceProgressListener);

            return true;
        }

        /**
         * Third copy of the test flow, speaking options_tts_test_official; onCreate attaches it to
         * "eqn_tts_test_official". Like the other two, it shuts down the shared engine before
         * creating its own, so tapping another test while one is speaking cuts off the first
         * phrase.
         */
        private boolean testOfficialTts(Preference p) {
            if (tts != null) tts.shutdown();
            tts = new TextToSpeech(getActivity(), status -> {
                if (status != TextToSpeech.ERROR) {
                    String current_language = getString(R.string.current_language);

                    if (current_language.equals("eng")) tts.setLanguage(Locale.ENGLISH);
                    if (current_language.equals("ita")) tts.setLanguage(Locale.ITALIAN);
                    if (current_language.equals("es")) {
                        Locale l = new Locale("es");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("tr")) {
                        Locale l = new Locale("tr");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("el")) {
                        Locale l = new Locale("el");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("fr")) {
                        Locale l = new Locale("fr");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("in")) {
                        Locale l = new Locale("in");
                        tts.setLanguage(l);
                    }
                    if (current_language.equals("hr")) {
                        Locale l = new Locale("hr");
                        tts.setLanguage(l);
                    }
                    tts.setSpeechRate(1);
                    tts.speak(getString(R.string.options_tts_test_official), TextToSpeech.QUEUE_FLUSH, null, "tts");

                }
            });

            UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
            };

            tts.setOnUtteranceProgressListener(utteranceProgressListener);

            return true;
        }

        /**
         * Shows the system volume panel for STREAM_MUSIC without changing the level. ADJUST_SAME
         * keeps the current volume and FLAG_SHOW_UI displays the slider, where the user can change
         * it. The next two handlers are identical; only the preference each is attached to
         * differs.
         */
        private boolean raiseEqnTtsVolume(Preference p) {
            Activity a = getActivity();
            if (a != null) {
                AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
                // The null checks on the activity and on the service make the click do nothing
                // when the fragment is not attached.
                if (audio != null) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
            return true;
        }

        /**
         * Identical to raiseEqnTtsVolume; attached to "eqn_tts_volume_manual".
         */
        private boolean raiseManualTtsVolume(Preference p) {
            Activity a = getActivity();
            if (a != null) {
                AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
                if (audio != null) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
            return true;
        }

        /**
         * Identical to raiseEqnTtsVolume; attached to "eqn_tts_volume_official".
         */
        private boolean raiseOfficialTtsVolume(Preference p) {
            Activity a = getActivity();
            if (a != null) {
                AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
                if (audio != null) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
            return true;
        }

        /**
         * Same approach for STREAM_ALARM, so the panel shows the alarm slider; the level is left
         * unchanged and the user adjusts it there.
         */
        private boolean raiseAlarmVolume(Preference p) {
            Activity a = getActivity();
            if (a != null) {
                AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
                if (audio != null) audio.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
            return true;
        }

        /**
         * Only forwards to the superclass. No request codes are handled here, because every
         * activity this fragment starts is launched with plain startActivity.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Builds the screen from R.xml.preferences_o, attaches the click handlers and sets the
         * category titles. The change listener is registered here and removed in onDestroy, so
         * preference writes from anywhere in the app reach onSharedPreferenceChanged while the
         * fragment exists. No summaries are filled here; onResume does that.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come first: every findPreference call below searches the hierarchy inflated
            // here and would return null before it.
            addPreferencesFromResource(R.xml.preferences_o);

            // Without an activity the listener is not registered, but the handlers and titles
            // below are still attached.
            Activity a = getActivity();
            if (a != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
                // SharedPreferences holds its change listeners weakly, so registering the fragment
                // itself, rather than a separate lambda, keeps the listener reachable for exactly
                // as long as the fragment.
                prefs.registerOnSharedPreferenceChangeListener(this);
            }

            // Each channel entry is matched to one handler: the plain key opens channel_realtime,
            // "_manual" opens channel_reports, "_official" opens channel_official, and the two
            // chat keys open the public and private chat channels.
            Preference change_channel_settings = getPreferenceManager().findPreference("eqn_notify_channel_change_settings");
            if (change_channel_settings != null) {
                change_channel_settings.setOnPreferenceClickListener(this::openRealtimeChannelSettings);
            }

            Preference change_channel_settings_manual = getPreferenceManager().findPreference("eqn_notify_channel_change_settings_manual");
            if (change_channel_settings_manual != null) {
                change_channel_settings_manual.setOnPreferenceClickListener(this::openReportsChannelSettings);
            }

            Preference change_channel_settings_official = getPreferenceManager().findPreference("eqn_notify_channel_change_settings_official");
            if (change_channel_settings_official != null) {
                change_channel_settings_official.setOnPreferenceClickListener(this::openOfficialChannelSettings);
            }

            Preference change_channel_settings_new_messages = getPreferenceManager().findPreference("chat_notify_channel_change_settings_new_messages");
            if (change_channel_settings_new_messages != null) {
                change_channel_settings_new_messages.setOnPreferenceClickListener(this::openPublicChatChannelSettings);
            }

            Preference change_channel_settings_new_messages_personal = getPreferenceManager().findPreference("chat_notify_channel_change_settings_new_messages_personal");
            if (change_channel_settings_new_messages_personal != null) {
                change_channel_settings_new_messages_personal.setOnPreferenceClickListener(this::openPrivateChatChannelSettings);
            }

            // This entry and the three TTS volume entries below only display a system slider; none
            // of them writes anything to preferences.
            Preference alarm_volume = getPreferenceManager().findPreference("eqn_alarm_volume");
            if (alarm_volume != null) {
                alarm_volume.setOnPreferenceClickListener(this::raiseAlarmVolume);
            }

            Preference geolocation_settings = getPreferenceManager().findPreference("eqn_geolocation_settings");
            if (geolocation_settings != null) {
                geolocation_settings.setOnPreferenceClickListener(this::openLocationSettings);
            }

            // The three test entries each get their own handler, but all of them share the tts
            // field, so only the most recently tapped test is heard.
            Preference tts_test_eqn = getPreferenceManager().findPreference("eqn_tts_test_eqn");
            if (tts_test_eqn != null) {
                tts_test_eqn.setOnPreferenceClickListener(this::testNetworkTts);
            }

            Preference tts_test_manual = getPreferenceManager().findPreference("eqn_tts_test_manual");
            if (tts_test_manual != null) {
                tts_test_manual.setOnPreferenceClickListener(this::testManualTts);
            }

            Preference tts_test_official = getPreferenceManager().findPreference("eqn_tts_test_official");
            if (tts_test_official != null) {
                tts_test_official.setOnPreferenceClickListener(this::testOfficialTts);
            }

            // All three TTS volume entries show the STREAM_MUSIC panel; eqn_alarm_volume above is
            // the only one that targets STREAM_ALARM.
            Preference tts_volume_eqn = getPreferenceManager().findPreference("eqn_tts_volume_eqn");
            if (tts_volume_eqn != null) {
                tts_volume_eqn.setOnPreferenceClickListener(this::raiseEqnTtsVolume);
            }

            Preference tts_volume_manual = getPreferenceManager().findPreference("eqn_tts_volume_manual");
            if (tts_volume_manual != null) {
                tts_volume_manual.setOnPreferenceClickListener(this::raiseManualTtsVolume);
            }

            Preference tts_volume_official = getPreferenceManager().findPreference("eqn_tts_volume_official");
            if (tts_volume_official != null) {
                tts_volume_official.setOnPreferenceClickListener(this::raiseOfficialTtsVolume);
            }

            // Category titles are set in code and replace any title given in the XML. Each title
            // is a symbol produced by toEmoji, a space, then the translated string resource.
            Preference earthquake_notifications = getPreferenceManager().findPreference("eqn_earthquake_notifications");
            if (earthquake_notifications != null) {
                // 0x1F514 is above 0xFFFF, so toEmoji returns a two-char surrogate pair. This code
                // point prefixes all three notification categories, while the alarm, data and
                // first-tab entries each use their own.
                earthquake_notifications.setTitle(toEmoji(0x1F514) + " " + getString(R.string.options_notifications1));
            }

            Preference chat_notifications = getPreferenceManager().findPreference("eqn_chat_notifications");
            if (chat_notifications != null) {
                chat_notifications.setTitle(toEmoji(0x1F514) + " " + getString(R.string.options_notifications2));
            }

            Preference sig_notifications = getPreferenceManager().findPreference("eqn_sig_notifications");
            if (sig_notifications != null) {
                sig_notifications.setTitle(toEmoji(0x1F514) + " " + getString(R.string.options_notifications3));
            }

            Preference alarms = getPreferenceManager().findPreference("eqn_alarms");
            if (alarms != null) {
                alarms.setTitle(toEmoji(0x1F6A8) + " " + getString(R.string.options_alarms));
            }

            Preference datamap = getPreferenceManager().findPreference("eqn_datamap");
            if (datamap != null) {
                datamap.setTitle(toEmoji(0x1F30F) + " " + getString(R.string.options_data));
            }

            Preference first_tab = getPreferenceManager().findPreference("eqn_first_tab");
            if (first_tab != null) {
                first_tab.setTitle(toEmoji(0x1F947) + " " + getString(R.string.options_firstpage));
            }

        }

        /**
         * Converts a Unicode code point to a String. Character.toChars returns one char for points
         * up to 0xFFFF and a surrogate pair above that; for example, 0x1F514 gives a string of
         * length 2. A negative value or one above 0x10FFFF makes toChars throw
         * IllegalArgumentException.
         */
        String toEmoji(int codePoint) {
            return new String(Character.toChars(codePoint));
        }

        /**
         * Ends the change listener registered in onCreate.
         */
        @Override
        public void onDestroy() {
            // Unregistering before super.onDestroy stops onSharedPreferenceChanged from running
            // once teardown has started. Removing a listener that was never added, as when
            // onCreate found no activity, has no effect.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        /**
         * Releases the shared engine whenever the fragment pauses, so a test phrase stops as soon
         * as the user leaves the screen.
         */
        @Override
        public void onPause() {
            // The field is not cleared after shutdown, so a later test click calls shutdown()
            // again on this engine before replacing it.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            super.onPause();
        }

        /**
         * Recomputes every switch and radius summary, the near-alert text, the provider list and
         * the radius list labels from the current default preferences. onResume calls it, so
         * values changed on nested screens or elsewhere are shown on return.
         * onSharedPreferenceChanged repeats these computations key by key, so a format change here
         * needs the same change there.
         */
        void updateSummaries() {
            Activity a = getActivity();
            if (a != null) {
                // The application context opens the same default preferences the activity would;
                // it is used for nothing else.
                Context context = a.getApplicationContext();
                SharedPreferences prefs_ = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs_ != null) {

                    // Defaults for keys that were never stored: manual, official and personal-chat
                    // notifications count as on, and the alarm counts as off.
                    // onSharedPreferenceChanged uses the same defaults, so both paths show the
                    // same text for a fresh install.
                    boolean notify_manual_enabled = prefs_.getBoolean("eqn_notify_manual", true);
                    boolean notify_official_enabled = prefs_.getBoolean("eqn_notify_official", true);
                    boolean chat_notify_new_messages_enabled = prefs_.getBoolean("chat_notify_new_messages_personal", true);
                    boolean notify_alarm_radius_enabled = prefs_.getBoolean("eqn_notify_alarm", false);

                    // Each provider counts as enabled until its key is stored as false.
                    boolean provider_usgs_enabled = prefs_.getBoolean("provider_usgs", true);
                    boolean provider_emsc_enabled = prefs_.getBoolean("provider_emsc", true);
                    boolean provider_ingv_enabled = prefs_.getBoolean("provider_ingv", true);
                    boolean provider_ign_enabled = prefs_.getBoolean("provider_ign", true);
                    boolean provider_csi_enabled = prefs_.getBoolean("provider_csi", true);
                    boolean provider_jma_enabled = prefs_.getBoolean("provider_jma", true);
                    boolean provider_ineter_enabled = prefs_.getBoolean("provider_ineter", true);
                    boolean provider_ssn_enabled = prefs_.getBoolean("provider_ssn", true);
                    boolean provider_sgc_enabled = prefs_.getBoolean("provider_sgc", true);
                    boolean provider_rsn_enabled = prefs_.getBoolean("provider_rsn", true);
                    boolean provider_csn_enabled = prefs_.getBoolean("provider_csn", true);
                    boolean provider_funvisis_enabled = prefs_.getBoolean("provider_funvisis", true);
                    boolean provider_geonet_enabled = prefs_.getBoolean("provider_geonet", true);
                    boolean provider_inpres_enabled = prefs_.getBoolean("provider_inpres", true);
                    boolean provider_igepn_enabled = prefs_.getBoolean("provider_igepn", true);
                    boolean provider_phivolcs_enabled = prefs_.getBoolean("provider_phivolcs", true);
                    boolean provider_igp_enabled = prefs_.getBoolean("provider_igp", true);
                    boolean provider_uasd_enabled = prefs_.getBoolean("provider_uasd", true);
                    boolean provider_rspr_enabled = prefs_.getBoolean("provider_rspr", true);
                    boolean provider_bdtim_enabled = prefs_.getBoolean("provider_bdtim", true);
                    boolean provider_ncs_enabled = prefs_.getBoolean("provider_ncs", true);
                    boolean provider_uoa_enabled = prefs_.getBoolean("provider_uoa", true);

                    // Radii are stored as numeric strings. For units, "0" means the R.array.radius
                    // labels and any other value the R.array.radius_imperial labels. The radius
                    // default "0" matches none of the values tested below, so an unset radius
                    // shows an empty radius part.
                    String s_radius_manual = prefs_.getString("eqn_notify_radius_manual", "0");
                    String s_radius_official = prefs_.getString("eqn_notify_radius_official", "0");
                    String s_radius_alarm = prefs_.getString("eqn_notify_radius_alarm", "0");
                    String s_units = prefs_.getString("eqn_system_of_units", "0");

                    // The manual summary is the enabled text, a comma and the radius label when
                    // the switch is on, or the disabled text alone when it is off.
                    Preference manual_screen = getPreferenceManager().findPreference("eqn_notify_manual_screen");
                    if (manual_screen != null) {
                        if (notify_manual_enabled) {
                            String s = "";

                            // Both arrays are loaded although only one is used. Each needs at
                            // least 13 items, because the thirteen stored values below map to
                            // indexes 0 through 12 in order.
                            String[] radius_metric = getResources().getStringArray(R.array.radius);
                            String[] radius_imperial = getResources().getStringArray(R.array.radius_imperial);

                            // Maps the stored radius to a label by position: "50" to index 0,
                            // "100" to 1, and so on up to "800" at 8, then "1000" at 9, "2000" at
                            // 10, "4000" at 11 and "100000" at 12. Example: stored "300" with
                            // units "1" gives radius_imperial[3]. Only exact string matches count,
                            // so "300.0" or an unlisted value leaves s as "".
                            if (s_radius_manual.equals("50")) s = (s_units.equals("0") ? radius_metric[0] : radius_imperial[0]);
                            if (s_radius_manual.equals("100")) s = (s_units.equals("0") ? radius_metric[1] : radius_imperial[1]);
                            if (s_radius_manual.equals("200")) s = (s_units.equals("0") ? radius_metric[2] : radius_imperial[2]);
                            if (s_radius_manual.equals("300")) s = (s_units.equals("0") ? radius_metric[3] : radius_imperial[3]);
                            if (s_radius_manual.equals("400")) s = (s_units.equals("0") ? radius_metric[4] : radius_imperial[4]);
                            if (s_radius_manual.equals("500")) s = (s_units.equals("0") ? radius_metric[5] : radius_imperial[5]);
                            if (s_radius_manual.equals("600")) s = (s_units.equals("0") ? radius_metric[6] : radius_imperial[6]);
                            if (s_radius_manual.equals("700")) s = (s_units.equals("0") ? radius_metric[7] : radius_imperial[7]);
                            if (s_radius_manual.equals("800")) s = (s_units.equals("0") ? radius_metric[8] : radius_imperial[8]);
                            if (s_radius_manual.equals("1000")) s = (s_units.equals("0") ? radius_metric[9] : radius_imperial[9]);
                            if (s_radius_manual.equals("2000")) s = (s_units.equals("0") ? radius_metric[10] : radius_imperial[10]);
                            if (s_radius_manual.equals("4000")) s = (s_units.equals("0") ? radius_metric[11] : radius_imperial[11]);
                            if (s_radius_manual.equals("100000")) s = (s_units.equals("0") ? radius_metric[12] : radius_imperial[12]);

                            // Each part is parsed as HTML on its own so its font colour becomes a
                            // span. The enabled text and the radius use #348017; the disabled text
                            // uses #E41B17.
                            CharSequence enabled_text = Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>");
                            CharSequence radius_text = Html.fromHtml("<font color=#348017>" + s + "</font>");

                            // TextUtils.concat keeps the spans of each part, which plain string
                            // concatenation would drop; the ", " separator has no colour.
                            CharSequence st = TextUtils.concat(enabled_text, ", ", radius_text);

                            manual_screen.setSummary(st);
                        } else {
                            // When the switch is off, no radius is shown, whatever value is
                            // stored.
                            manual_screen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }
                    }

                    // Same construction as the manual summary, using the official switch and the
                    // official radius key.
                    Preference official_screen = getPreferenceManager().findPreference("eqn_notify_official_screen");
                    if (official_screen != null) {
                        if (notify_official_enabled) {
                            String s = "";

                            String[] radius_metric = getResources().getStringArray(R.array.radius);
                            String[] radius_imperial = getResources().getStringArray(R.array.radius_imperial);

                            if (s_radius_official.equals("50")) s = (s_units.equals("0") ? radius_metric[0] : radius_imperial[0]);
                            if (s_radius_official.equals("100")) s = (s_units.equals("0") ? radius_metric[1] : radius_imperial[1]);
                            if (s_radius_official.equals("200")) s = (s_units.equals("0") ? radius_metric[2] : radius_imperial[2]);
                            if (s_radius_official.equals("300")) s = (s_units.equals("0") ? radius_metric[3] : radius_imperial[3]);
                            if (s_radius_official.equals("400")) s = (s_units.equals("0") ? radius_metric[4] : radius_imperial[4]);
                            if (s_radius_official.equals("500")) s = (s_units.equals("0") ? radius_metric[5] : radius_imperial[5]);
                            if (s_radius_official.equals("600")) s = (s_units.equals("0") ? radius_metric[6] : radius_imperial[6]);
                            if (s_radius_official.equals("700")) s = (s_units.equals("0") ? radius_metric[7] : radius_imperial[7]);
                            if (s_radius_official.equals("800")) s = (s_units.equals("0") ? radius_metric[8] : radius_imperial[8]);
                            if (s_radius_official.equals("1000")) s = (s_units.equals("0") ? radius_metric[9] : radius_imperial[9]);
                            if (s_radius_official.equals("2000")) s = (s_units.equals("0") ? radius_metric[10] : radius_imperial[10]);
                            if (s_radius_official.equals("4000")) s = (s_units.equals("0") ? radius_metric[11] : radius_imperial[11]);
                            if (s_radius_official.equals("100000")) s = (s_units.equals("0") ? radius_metric[12] : radius_imperial[12]);

                            CharSequence enabled_text = Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>");
                            CharSequence radius_text = Html.fromHtml("<font color=#348017>" + s + "</font>");

                            CharSequence st = TextUtils.concat(enabled_text, ", ", radius_text);

                            official_screen.setSummary(st);
                        } else {
                            official_screen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }
                    }

                    // The personal-chat summary has no radius part; it is only the enabled or
                    // disabled text.
                    Preference chat_personal_screen = getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
                    if (chat_personal_screen != null) {
                        if (chat_notify_new_messages_enabled) {
                            chat_personal_screen.setSummary(Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>"));
                        } else {
                            chat_personal_screen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }
                    }

                    chat_personal_screen = getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
                    if (chat_personal_screen != null) {
                        if (chat_notify_new_messages_enabled) {
                            chat_personal_screen.setSummary(Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>"));
                        } else {
                            chat_personal_screen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }
                    }

                    // Same radius summary for the alarm entry, whose switch defaults to off.
                    Preference alarm_screen = getPreferenceManager().findPreference("eqn_alarm_screen");
                    if (alarm_screen != null) {
                        if (notify_alarm_radius_enabled) {
                            String s = "";

                            String[] radius_metric = getResources().getStringArray(R.array.radius);
                            String[] radius_imperial = getResources().getStringArray(R.array.radius_imperial);

                            if (s_radius_alarm.equals("50")) s = (s_units.equals("0") ? radius_metric[0] : radius_imperial[0]);
                            if (s_radius_alarm.equals("100")) s = (s_units.equals("0") ? radius_metric[1] : radius_imperial[1]);
                            if (s_radius_alarm.equals("200")) s = (s_units.equals("0") ? radius_metric[2] : radius_imperial[2]);
                            if (s_radius_alarm.equals("300")) s = (s_units.equals("0") ? radius_metric[3] : radius_imperial[3]);
                            if (s_radius_alarm.equals("400")) s = (s_units.equals("0") ? radius_metric[4] : radius_imperial[4]);
                            if (s_radius_alarm.equals("500")) s = (s_units.equals("0") ? radius_metric[5] : radius_imperial[5]);
                            if (s_radius_alarm.equals("600")) s = (s_units.equals("0") ? radius_metric[6] : radius_imperial[6]);
                            if (s_radius_alarm.equals("700")) s = (s_units.equals("0") ? radius_metric[7] : radius_imperial[7]);
                            if (s_radius_alarm.equals("800")) s = (s_units.equals("0") ? radius_metric[8] : radius_imperial[8]);
                            if (s_radius_alarm.equals("1000")) s = (s_units.equals("0") ? radius_metric[9] : radius_imperial[9]);
                            if (s_radius_alarm.equals("2000")) s = (s_units.equals("0") ? radius_metric[10] : radius_imperial[10]);
                            if (s_radius_alarm.equals("4000")) s = (s_units.equals("0") ? radius_metric[11] : radius_imperial[11]);
                            if (s_radius_alarm.equals("100000")) s = (s_units.equals("0") ? radius_metric[12] : radius_imperial[12]);

                            CharSequence enabled_text = Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>");
                            CharSequence radius_text = Html.fromHtml("<font color=#348017>" + s + "</font>");

                            CharSequence st = TextUtils.concat(enabled_text, ", ", radius_text);

                            alarm_screen.setSummary(st);
                        } else {
                            alarm_screen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }
                    }

                    // Only the units matter here: "0" selects options_near_alert, and any other
                    // value selects options_near_alert_mi.
                    Preference notification_near_preference = getPreferenceManager().findPreference("eqn_notify_near");
                    if (notification_near_preference != null) {
                        if (s_units.equals("0")) {
                            notification_near_preference.setSummary(getString(R.string.options_near_alert));
                        } else {
                            notification_near_preference.setSummary(getString(R.string.options_near_alert_mi));
                        }
                    }


                    // Builds one HTML string with every provider's short name, each wrapped in the
                    // enabled or disabled colour and separated by ", ". The order is fixed here,
                    // not by the XML. Example: if only provider_ingv is stored as false, every
                    // name is listed and only the ingv name is in #E41B17.
                    Preference agencies_screen = getPreferenceManager().findPreference("eqn_notify_agencies_list");
                    // s is declared outside the null check but is only filled inside it.
                    String s = "";

                    if (agencies_screen != null) {
                        if (provider_bdtim_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_bdtim_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_bdtim_short) + "</font>, ";
                        }
                        if (provider_csi_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_csi_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_csi_short) + "</font>, ";
                        }
                        if (provider_csn_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_csn_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_csn_short) + "</font>, ";
                        }
                        if (provider_emsc_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_emsc_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_emsc_short) + "</font>, ";
                        }
                        if (provider_funvisis_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_funvisis_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_funvisis_short) + "</font>, ";
                        }
                        if (provider_geonet_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_geonet_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_geonet_short) + "</font>, ";
                        }
                        if (provider_igepn_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_igepn_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_igepn_short) + "</font>, ";
                        }
                        if (provider_igp_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_igp_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_igp_short) + "</font>, ";
                        }
                        if (provider_inpres_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_inpres_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_inpres_short) + "</font>, ";
                        }

                        if (provider_ign_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ign_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ign_short) + "</font>, ";
                        }
                        if (provider_ineter_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ineter_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ineter_short) + "</font>, ";
                        }
                        if (provider_ingv_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ingv_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ingv_short) + "</font>, ";
                        }
                        if (provider_jma_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_jma_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_jma_short) + "</font>, ";
                        }

                        if (provider_ncs_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ncs_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ncs_short) + "</font>, ";
                        }
                        if (provider_phivolcs_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_phivolcs_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_phivolcs_short) + "</font>, ";
                        }

                        if (provider_rsn_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_rsn_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_rsn_short) + "</font>, ";
                        }
                        if (provider_rspr_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_rspr_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_rspr_short) + "</font>, ";
                        }
                        if (provider_sgc_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_sgc_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_sgc_short) + "</font>, ";
                        }
                        if (provider_ssn_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ssn_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ssn_short) + "</font>, ";
                        }
                        if (provider_uasd_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_uasd_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_uasd_short) + "</font>, ";
                        }
                        if (provider_uoa_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_uoa_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_uoa_short) + "</font>, ";
                        }
                        // Must stay last, because it is the only entry written without a trailing
                        // ", ". A provider added after it needs this entry to gain a separator.
                        if (provider_usgs_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_usgs_short) + "</font>";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_usgs_short) + "</font>";
                        }

                        // Html.fromHtml turns the font tags into colour spans on the single
                        // summary line.
                        agencies_screen.setSummary(Html.fromHtml(s));
                    }

                    // Relabels the five radius lists to match the units. setEntries replaces only
                    // the visible labels and leaves the stored entry values as the same numbers,
                    // so switching units changes how a radius reads, not which value is saved.
                    // Each array must match the length and order of the lists' entry values.
                    if (s_units.equals("0")) {
                        String[] radius_metric = getResources().getStringArray(R.array.radius);
                        ListPreference preference_radius;
                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_manual");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_official");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }

                        // The eqn_notify_radius_alarm_strong and eqn_notify_radius_sig lists get
                        // the same labels, although no summary is built for them here.
                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_sig");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }
                    } else {
                        // Same five lists, labelled from R.array.radius_imperial for any units
                        // value other than "0".
                        String[] radius_imperial = getResources().getStringArray(R.array.radius_imperial);
                        ListPreference preference_radius;
                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_manual");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_official");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_sig");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }

                    }
                }
            }
        }

        /**
         * Fills the summaries every time the fragment comes to the foreground; this also covers
         * the first display, because onCreate sets no summaries.
         */
        @Override
        public void onResume() {
            super.onResume();

            updateSummaries();
        }

        /**
         * Called after a key is written anywhere in the app while the fragment is registered. Each
         * keyed block recomputes only what depends on its keys, and one key can match several
         * blocks: "eqn_system_of_units" refreshes the manual, official and alarm summaries, the
         * near-alert text and the radius labels. The ringtone check and the nested-screen refresh
         * after those blocks run for every key.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // With no attached activity, the whole method does nothing.
            Context context = getActivity();
            if (context != null) {

                // Warns about a very low magnitude threshold each time that key changes.
                if (key.equals("eqn_notify_magnitude")) {
                    String mag_sogliaa = PreferenceManager.getDefaultSharedPreferences(context).getString("eqn_notify_magnitude", "3.5");
                    // The stored threshold is a string that has to parse as a float; "3.5" applies
                    // when the key is absent. Example: "1.5" is below 2.0, so the dialog appears;
                    // "2.0" is not below it, so nothing is shown.
                    float m = Float.parseFloat(mag_sogliaa);
                    if (m < 2.0f) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        // setCancelable(false) means Back and taps outside do not close the
                        // dialog. Its single button, labelled with manual_understood, only
                        // dismisses it and leaves the stored value unchanged.
                        alertDialogBuilder.setMessage(getString(R.string.options_low_magnitude)).setCancelable(false).setNegativeButton(getString(R.string.manual_understood), SettingsFragment::dismissDialog);

                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                    }
                }

                // Also runs on unit changes, because the radius label depends on them. Unlike
                // updateSummaries, the units and the radius are read only when the switch is on.
                if (key.equals("eqn_notify_manual") || key.equals("eqn_notify_radius_manual")|| key.equals("eqn_system_of_units")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean notify_manual_enabled = prefs.getBoolean("eqn_notify_manual", true);

                    Preference manual_screen = getPreferenceManager().findPreference("eqn_notify_manual_screen");
                    if (manual_screen != null) {
                        if (notify_manual_enabled) {
                            String s = "";
                            // Same defaults as in updateSummaries.
                            String s_units = prefs.getString("eqn_system_of_units", "0");
                            String s_radius_manual = prefs.getString("eqn_notify_radius_manual", "0");

                            String[] radius_metric = getResources().getStringArray(R.array.radius);
                            String[] radius_imperial = getResources().getStringArray(R.array.radius_imperial);

                            // Same position mapping as in updateSummaries: "50" through "100000"
                            // map to indexes 0 through 12, and an unmatched value leaves s empty.
                            if (s_radius_manual.equals("50")) s = (s_units.equals("0") ? radius_metric[0] : radius_imperial[0]);
                            if (s_radius_manual.equals("100")) s = (s_units.equals("0") ? radius_metric[1] : radius_imperial[1]);
                            if (s_radius_manual.equals("200")) s = (s_units.equals("0") ? radius_metric[2] : radius_imperial[2]);
                            if (s_radius_manual.equals("300")) s = (s_units.equals("0") ? radius_metric[3] : radius_imperial[3]);
                            if (s_radius_manual.equals("400")) s = (s_units.equals("0") ? radius_metric[4] : radius_imperial[4]);
                            if (s_radius_manual.equals("500")) s = (s_units.equals("0") ? radius_metric[5] : radius_imperial[5]);
                            if (s_radius_manual.equals("600")) s = (s_units.equals("0") ? radius_metric[6] : radius_imperial[6]);
                            if (s_radius_manual.equals("700")) s = (s_units.equals("0") ? radius_metric[7] : radius_imperial[7]);
                            if (s_radius_manual.equals("800")) s = (s_units.equals("0") ? radius_metric[8] : radius_imperial[8]);
                            if (s_radius_manual.equals("1000")) s = (s_units.equals("0") ? radius_metric[9] : radius_imperial[9]);
                            if (s_radius_manual.equals("2000")) s = (s_units.equals("0") ? radius_metric[10] : radius_imperial[10]);
                            if (s_radius_manual.equals("4000")) s = (s_units.equals("0") ? radius_metric[11] : radius_imperial[11]);
                            if (s_radius_manual.equals("100000")) s = (s_units.equals("0") ? radius_metric[12] : radius_imperial[12]);

                            CharSequence enabled_text = Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>");
                            CharSequence radius_text = Html.fromHtml("<font color=#348017>" + s + "</font>");

                            CharSequence st = TextUtils.concat(enabled_text, ", ", radius_text);

                            // After the summary is set, the top-level screen's root adapter is
                            // notified, so its rows are redrawn with the new text.
                            manual_screen.setSummary(st);
                        } else {
                            manual_screen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }

                        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    }
                }

                // Same as the manual block, for the official switch and radius; it also runs when
                // the units change.
                if (key.equals("eqn_notify_official") || key.equals("eqn_notify_radius_official") || key.equals("eqn_system_of_units")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean notify_official_enabled = prefs.getBoolean("eqn_notify_official", true);

                    Preference official_screen = getPreferenceManager().findPreference("eqn_notify_official_screen");
                    if (official_screen != null) {
                        if (notify_official_enabled) {
                            String s = "";
                            String s_units = prefs.getString("eqn_system_of_units", "0");
                            String s_radius_official = prefs.getString("eqn_notify_radius_official", "0");

                            String[] radius_metric = getResources().getStringArray(R.array.radius);
                            String[] radius_imperial = getResources().getStringArray(R.array.radius_imperial);

                            if (s_radius_official.equals("50")) s = (s_units.equals("0") ? radius_metric[0] : radius_imperial[0]);
                            if (s_radius_official.equals("100")) s = (s_units.equals("0") ? radius_metric[1] : radius_imperial[1]);
                            if (s_radius_official.equals("200")) s = (s_units.equals("0") ? radius_metric[2] : radius_imperial[2]);
                            if (s_radius_official.equals("300")) s = (s_units.equals("0") ? radius_metric[3] : radius_imperial[3]);
                            if (s_radius_official.equals("400")) s = (s_units.equals("0") ? radius_metric[4] : radius_imperial[4]);
                            if (s_radius_official.equals("500")) s = (s_units.equals("0") ? radius_metric[5] : radius_imperial[5]);
                            if (s_radius_official.equals("600")) s = (s_units.equals("0") ? radius_metric[6] : radius_imperial[6]);
                            if (s_radius_official.equals("700")) s = (s_units.equals("0") ? radius_metric[7] : radius_imperial[7]);
                            if (s_radius_official.equals("800")) s = (s_units.equals("0") ? radius_metric[8] : radius_imperial[8]);
                            if (s_radius_official.equals("1000")) s = (s_units.equals("0") ? radius_metric[9] : radius_imperial[9]);
                            if (s_radius_official.equals("2000")) s = (s_units.equals("0") ? radius_metric[10] : radius_imperial[10]);
                            if (s_radius_official.equals("4000")) s = (s_units.equals("0") ? radius_metric[11] : radius_imperial[11]);
                            if (s_radius_official.equals("100000")) s = (s_units.equals("0") ? radius_metric[12] : radius_imperial[12]);

                            CharSequence enabled_text = Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>");
                            CharSequence radius_text = Html.fromHtml("<font color=#348017>" + s + "</font>");

                            CharSequence st = TextUtils.concat(enabled_text, ", ", radius_text);

                            official_screen.setSummary(st);
                        } else {
                            official_screen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }

                        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    }
                }

                // Personal-chat switch only; this entry has no radius.
                if (key.equals("chat_notify_new_messages_personal")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean chat_notify_new_messages_enabled = prefs.getBoolean("chat_notify_new_messages_personal", true);

                    Preference chat_personal_screen = getPreferenceManager().findPreference("eqn_notify_chat_personal_screen");
                    if (chat_personal_screen != null) {
                        if (chat_notify_new_messages_enabled) {
                            chat_personal_screen.setSummary(Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>"));
                        } else {
                            chat_personal_screen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }

                        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    }
                }

                // Besides the alarm summary, this block rewrites the near-alert text. Because it
                // also matches "eqn_system_of_units", that text follows unit changes here; a
                // change to only the alarm switch or radius rewrites it with the same value.
                if (key.equals("eqn_notify_alarm") || key.equals("eqn_notify_radius_alarm") || key.equals("eqn_system_of_units")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Defaults to off, matching updateSummaries.
                    boolean notify_alarm_radius_enabled = prefs.getBoolean("eqn_notify_alarm", false);

                    Preference alarm_screen = getPreferenceManager().findPreference("eqn_alarm_screen");
                    if (alarm_screen != null) {
                        if (notify_alarm_radius_enabled) {
                            String s = "";
                            String s_units = prefs.getString("eqn_system_of_units", "0");
                            String s_radius_alarm = prefs.getString("eqn_notify_radius_alarm", "0");

                            String[] radius_metric = getResources().getStringArray(R.array.radius);
                            String[] radius_imperial = getResources().getStringArray(R.array.radius_imperial);

                            if (s_radius_alarm.equals("50")) s = (s_units.equals("0") ? radius_metric[0] : radius_imperial[0]);
                            if (s_radius_alarm.equals("100")) s = (s_units.equals("0") ? radius_metric[1] : radius_imperial[1]);
                            if (s_radius_alarm.equals("200")) s = (s_units.equals("0") ? radius_metric[2] : radius_imperial[2]);
                            if (s_radius_alarm.equals("300")) s = (s_units.equals("0") ? radius_metric[3] : radius_imperial[3]);
                            if (s_radius_alarm.equals("400")) s = (s_units.equals("0") ? radius_metric[4] : radius_imperial[4]);
                            if (s_radius_alarm.equals("500")) s = (s_units.equals("0") ? radius_metric[5] : radius_imperial[5]);
                            if (s_radius_alarm.equals("600")) s = (s_units.equals("0") ? radius_metric[6] : radius_imperial[6]);
                            if (s_radius_alarm.equals("700")) s = (s_units.equals("0") ? radius_metric[7] : radius_imperial[7]);
                            if (s_radius_alarm.equals("800")) s = (s_units.equals("0") ? radius_metric[8] : radius_imperial[8]);
                            if (s_radius_alarm.equals("1000")) s = (s_units.equals("0") ? radius_metric[9] : radius_imperial[9]);
                            if (s_radius_alarm.equals("2000")) s = (s_units.equals("0") ? radius_metric[10] : radius_imperial[10]);
                            if (s_radius_alarm.equals("4000")) s = (s_units.equals("0") ? radius_metric[11] : radius_imperial[11]);
                            if (s_radius_alarm.equals("100000")) s = (s_units.equals("0") ? radius_metric[12] : radius_imperial[12]);

                            CharSequence enabled_text = Html.fromHtml("<font color=#348017>" + getString(R.string.options_enabled) + "</font>");
                            CharSequence radius_text = Html.fromHtml("<font color=#348017>" + s + "</font>");

                            CharSequence st = TextUtils.concat(enabled_text, ", ", radius_text);

                            alarm_screen.setSummary(st);
                        } else {
                            alarm_screen.setSummary(Html.fromHtml("<font color=#E41B17>" + getString(R.string.options_disabled) + "</font>"));
                        }

                        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    }

                    // Sits outside the alarm-screen null check, so it runs even when that screen
                    // is not found.
                    Preference notification_near_preference = getPreferenceManager().findPreference("eqn_notify_near");
                    if (notification_near_preference != null) {
                        String s_units = prefs.getString("eqn_system_of_units", "0");
                        if (s_units.equals("0")) {
                            notification_near_preference.setSummary(getString(R.string.options_near_alert));
                        } else {
                            notification_near_preference.setSummary(getString(R.string.options_near_alert_mi));
                        }
                    }
                }

                // Relabels the five radius lists as updateSummaries does. It runs after the three
                // summary blocks for the same key and changes only list labels; those summaries
                // have already been built from the new units.
                if (key.equals("eqn_system_of_units")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String s_units = prefs.getString("eqn_system_of_units", "0");
                    // "0" selects the metric labels; every other value, including unexpected ones,
                    // selects the imperial labels.
                    if (s_units.equals("0")) {
                        String[] radius_metric = getResources().getStringArray(R.array.radius);
                        ListPreference preference_radius;
                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_manual");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_official");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_sig");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_metric);
                        }
                    } else {
                        String[] radius_imperial = getResources().getStringArray(R.array.radius_imperial);
                        ListPreference preference_radius;
                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_manual");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_official");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_alarm_strong");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }

                        preference_radius = (ListPreference) getPreferenceManager().findPreference("eqn_notify_radius_sig");
                        if (preference_radius != null) {
                            preference_radius.setEntries(radius_imperial);
                        }
                    }

                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                }


                // Matches any key that contains "provider", not only the provider_ keys read
                // below, so every such key rebuilds the agencies summary. The defaults of true
                // match updateSummaries.
                if (key.contains("provider")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    boolean provider_usgs_enabled = prefs.getBoolean("provider_usgs", true);
                    boolean provider_emsc_enabled = prefs.getBoolean("provider_emsc", true);
                    boolean provider_ingv_enabled = prefs.getBoolean("provider_ingv", true);
                    boolean provider_ign_enabled = prefs.getBoolean("provider_ign", true);
                    boolean provider_csi_enabled = prefs.getBoolean("provider_csi", true);
                    boolean provider_jma_enabled = prefs.getBoolean("provider_jma", true);
                    boolean provider_ineter_enabled = prefs.getBoolean("provider_ineter", true);
                    boolean provider_ssn_enabled = prefs.getBoolean("provider_ssn", true);
                    boolean provider_sgc_enabled = prefs.getBoolean("provider_sgc", true);
                    boolean provider_rsn_enabled = prefs.getBoolean("provider_rsn", true);
                    boolean provider_csn_enabled = prefs.getBoolean("provider_csn", true);
                    boolean provider_funvisis_enabled = prefs.getBoolean("provider_funvisis", true);
                    boolean provider_geonet_enabled = prefs.getBoolean("provider_geonet", true);
                    boolean provider_inpres_enabled = prefs.getBoolean("provider_inpres", true);
                    boolean provider_igepn_enabled = prefs.getBoolean("provider_igepn", true);
                    boolean provider_phivolcs_enabled = prefs.getBoolean("provider_phivolcs", true);
                    boolean provider_igp_enabled = prefs.getBoolean("provider_igp", true);
                    boolean provider_uasd_enabled = prefs.getBoolean("provider_uasd", true);
                    boolean provider_rspr_enabled = prefs.getBoolean("provider_rspr", true);
                    boolean provider_bdtim_enabled = prefs.getBoolean("provider_bdtim", true);
                    boolean provider_ncs_enabled = prefs.getBoolean("provider_ncs", true);
                    boolean provider_uoa_enabled = prefs.getBoolean("provider_uoa", true);

                    // Same list, order and colours as in updateSummaries; the two copies have to
                    // be kept in step.
                    Preference agencies_screen = getPreferenceManager().findPreference("eqn_notify_agencies_list");
                    String s = "";

                    if (agencies_screen != null) {
                        if (provider_bdtim_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_bdtim_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_bdtim_short) + "</font>, ";
                        }
                        if (provider_csi_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_csi_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_csi_short) + "</font>, ";
                        }
                        if (provider_csn_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_csn_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_csn_short) + "</font>, ";
                        }
                        if (provider_emsc_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_emsc_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_emsc_short) + "</font>, ";
                        }
                        if (provider_funvisis_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_funvisis_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_funvisis_short) + "</font>, ";
                        }
                        if (provider_geonet_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_geonet_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_geonet_short) + "</font>, ";
                        }
                        if (provider_igepn_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_igepn_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_igepn_short) + "</font>, ";
                        }
                        if (provider_igp_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_igp_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_igp_short) + "</font>, ";
                        }
                        if (provider_inpres_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_inpres_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_inpres_short) + "</font>, ";
                        }

                        if (provider_ign_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ign_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ign_short) + "</font>, ";
                        }
                        if (provider_ineter_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ineter_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ineter_short) + "</font>, ";
                        }
                        if (provider_ingv_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ingv_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ingv_short) + "</font>, ";
                        }
                        if (provider_jma_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_jma_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_jma_short) + "</font>, ";
                        }

                        if (provider_ncs_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ncs_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ncs_short) + "</font>, ";
                        }
                        if (provider_phivolcs_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_phivolcs_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_phivolcs_short) + "</font>, ";
                        }

                        if (provider_rsn_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_rsn_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_rsn_short) + "</font>, ";
                        }
                        if (provider_rspr_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_rspr_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_rspr_short) + "</font>, ";
                        }
                        if (provider_sgc_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_sgc_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_sgc_short) + "</font>, ";
                        }
                        if (provider_ssn_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_ssn_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_ssn_short) + "</font>, ";
                        }
                        if (provider_uasd_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_uasd_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_uasd_short) + "</font>, ";
                        }
                        if (provider_uoa_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_uoa_short) + "</font>, ";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_uoa_short) + "</font>, ";
                        }
                        if (provider_usgs_enabled) {
                            s += "<font color=#348017>" + getString(R.string.provider_usgs_short) + "</font>";
                        } else {
                            s += "<font color=#E41B17>" + getString(R.string.provider_usgs_short) + "</font>";
                        }

                        // Sets the rebuilt list as the summary of the agencies entry.
                        agencies_screen.setSummary(Html.fromHtml(s));

                        // After the list changes, the adapter of "eqn_notify_official_screen" is
                        // notified. The cast assumes that key is a PreferenceScreen in the XML;
                        // any other preference type there would throw ClassCastException.
                        PreferenceScreen ps = (PreferenceScreen) getPreferenceManager().findPreference("eqn_notify_official_screen");
                        if (ps != null)
                            ((BaseAdapter) ps.getRootAdapter()).notifyDataSetChanged();
                    }
                }

                // Runs for every key. When the changed preference is a RingtonePreference, its
                // summary becomes the title of the chosen sound.
                Preference pref = getPreferenceManager().findPreference(key);
                if (pref instanceof RingtonePreference) {
                    Ringtone ringtone;
                    // Reads the raw stored value; a missing key returns null and the summary is
                    // left as it is.
                    String alarmPath = sharedPreferences.getString(pref.getKey(), null);
                    if (alarmPath != null) {
                        // File paths are exposed through the app's FileProvider
                        Uri ringtoneUri;
                        if (alarmPath.startsWith("file://")) {
                            ringtoneUri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", new File(Uri.parse(alarmPath).getPath()));
                        } else {
                            // Any other value, such as a content URI from the system ringtone
                            // picker, is parsed as stored.
                            ringtoneUri = Uri.parse(alarmPath);
                        }
                        // getRingtone resolves the URI without playing it; only its title is used.
                        ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
                        // The summary shows the sound's display name rather than the stored URI.
                        pref.setSummary(ringtone.getTitle(context));
                    }
                }

                // Runs for every key. Nested screens keep their own adapters, so each of these
                // three is notified to redraw its rows with any new summary. The casts assume the
                // three keys are declared as PreferenceScreen elements in the XML.
                PreferenceScreen ps2 = (PreferenceScreen) getPreferenceManager().findPreference("eqn_earthquake_notifications");
                if (ps2 != null)
                    ((BaseAdapter) ps2.getRootAdapter()).notifyDataSetChanged();

                ps2 = (PreferenceScreen) getPreferenceManager().findPreference("eqn_chat_notifications");
                if (ps2 != null)
                    ((BaseAdapter) ps2.getRootAdapter()).notifyDataSetChanged();

                ps2 = (PreferenceScreen) getPreferenceManager().findPreference("eqn_alarms");
                if (ps2 != null)
                    ((BaseAdapter) ps2.getRootAdapter()).notifyDataSetChanged();
            }
        }

        /**
         * Button handler for the low-magnitude dialog. It matches DialogInterface.OnClickListener
         * by signature and does not use the button id.
         */
        private static void dismissDialog(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }
}
