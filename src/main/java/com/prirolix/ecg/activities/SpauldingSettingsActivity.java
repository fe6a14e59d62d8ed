/*
 * Turns the native core's settings into an Android preference screen and sends each user change
 * back to the core. The fragment reads every category from SpauldingSingleton.GetSettingsMap() and
 * builds one preference per setting. Boolean settings become checkboxes and all other types become
 * lists of their enabled values. An accepted change rebuilds the whole screen from the core. The
 * activity lets only its own fragment be loaded, and it closes when it receives a
 * "settingsActivityFinish" broadcast.
 */
package com.prirolix.ecg.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.prirolix.ecg.jniwrappers.SpauldingSetting;
import com.prirolix.ecg.jniwrappers.SpauldingSettingCategory;
import com.prirolix.ecg.jniwrappers.SpauldingSingleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the native core's settings.
 */
public class SpauldingSettingsActivity extends PreferenceActivity {

    /**
     * Lets other code close this screen with a broadcast; registration in onCreate and
     * unregistration in onDestroy must stay paired.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(finishReceiver, new IntentFilter("settingsActivityFinish"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Rejects every fragment name except the inner fragment, so an intent cannot load any
        // other fragment class here.
        return SpauldingPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class SpauldingPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            buildScreen();
        }

        /**
         * One category per core category; rebuilt after each change, since a change can enable or disable values.
         */
        private void buildScreen() {
            // Each call installs a new empty screen, so a rebuild replaces the old preferences
            // instead of adding to them.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(screen);
            for (SpauldingSettingCategory category : SpauldingSingleton.GetSettingsMap().values()) {
                PreferenceCategory group = new PreferenceCategory(getActivity());
                group.setTitle(category.name);
                screen.addPreference(group);
                for (SpauldingSetting setting : category.settings.values()) {
                    group.addPreference(createPreference(setting));
                }
            }
        }

        private Preference createPreference(final SpauldingSetting setting) {
            Preference preference;
            // The type field is compared with the enum's ordinal; every non-boolean type falls
            // through to a list.
            if (setting.type == SpauldingSetting.ESettingsTypes.SETTING_TYPE_BOOLEAN.ordinal()) {
                CheckBoxPreference checkBox = new CheckBoxPreference(getActivity());
                // Any nonzero current value shows as checked.
                checkBox.setChecked(setting.currentValue != 0);
                preference = checkBox;
            } else {
                // Disabled values are left out, so they can't be chosen.
                List<String> entries = new ArrayList<String>();
                List<String> entryValues = new ArrayList<String>();
                for (int i = 0; i < setting.settingValues.length; i++) {
                    if (setting.settingValues[i].enabled) {
                        entries.add(setting.settingValueStrings[i]);
                        // The stored entry value is the setting value's number as a string; the
                        // change listener parses it back to an int.
                        entryValues.add(String.valueOf(setting.settingValues[i].value));
                    }
                }
                ListPreference list = new ListPreference(getActivity());
                list.setEntries(entries.toArray(new String[0]));
                list.setEntryValues(entryValues.toArray(new String[0]));
                list.setValue(String.valueOf(setting.currentValue));
                list.setDialogTitle(setting.settingString);
                // The summary treats currentValue as an index into settingValueStrings, not as a
                // value number.
                list.setSummary(setting.settingValueStrings[setting.currentValue]);
                preference = list;
            }
            // Nothing is written to SharedPreferences, so the value shown always comes from the
            // native core.
            preference.setPersistent(false);
            preference.setTitle(setting.settingString);
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A checkbox reports a Boolean, mapped to 1 or 0; a list reports the chosen
                    // entry value string, parsed as an int.
                    int index = newValue instanceof Boolean ? ((Boolean) newValue ? 1 : 0) : Integer.parseInt((String) newValue);
                    if (!setting.OnChanged(index)) {
                        // Returning false refuses the change, so the widget keeps its old state.
                        return false;
                    }
                    // Rebuilding picks up values the change enabled or disabled, and new current
                    // values and summaries.
                    buildScreen();
                    return true;
                }
            });
            return preference;
        }
    }
}
