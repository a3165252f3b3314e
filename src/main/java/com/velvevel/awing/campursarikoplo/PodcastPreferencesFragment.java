/*
 * Builds the screen from R.xml.podcast_preferences. The play-mode summary is set on each resume,
 * and while the screen is visible a shared-preference listener, added in onResume and removed in
 * onPause, refreshes the summary of the list preference that changed.
 */
package com.velvevel.awing.campursarikoplo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Preference screen that shows the chosen entry of each list preference as its summary.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * playModePreference must be set here because onResume reads it.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // Keys with no preference on this screen yield null and are ignored; non-list preferences
        // keep their summary.
        Preference preference = findPreference(key);
        if (preference != null) {
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary(listPref.getEntry());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CharSequence displaySummary = playModePreference.getEntry();
        // getEntry is the label matching the stored value; toString needs it non-null, so the
        // stored value must match one of the entries.
        playModePreference.setSummary(displaySummary.toString());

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
            // Unregistering here pairs with the registration in onResume, so no change callbacks
            // arrive while the fragment is paused.
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }

    }
}
