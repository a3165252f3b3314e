package com.velvevel.awing.campursarikoplo;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that shows the chosen entry of each list preference as its summary.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate or it throws. playModePreference must be set here because
     * onResume reads it.
     */
    @Override
    public final void a() {

        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newScreen = this.a_4.a(d_3, b());

        // Replace the current screen if it changed.
        PreferenceManager preferenceManager = this.a_4;
        boolean changed;
        // Compared by identity. The same screen instance leaves changed false and skips the
        // posting below.
        if (newScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = newScreen;
            changed = true;
        } else {
            changed = false;
        }

        if (changed && newScreen != null) {
            b = true;
            // Message 1 is posted only when none is queued, so repeated calls never stack
            // messages.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // Keys with no preference on this screen are ignored.
        Preference preference = a(key);
        if (preference != null) {
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                preference.a(listPref.f());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CharSequence displaySummary = playModePreference.f();
        playModePreference.a((CharSequence) displaySummary.toString());

        // Registered here and removed in onPause, so summaries only update while the screen is in
        // front.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }

    }
}
