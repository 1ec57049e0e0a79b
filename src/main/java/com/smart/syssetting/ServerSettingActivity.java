/*
 * Preference screen, loaded from the server_setting resource, for editing the front server address
 * and port. onCreate finds both EditTextPreferences by the ServerParams key names, shows their
 * stored values as summaries and registers the activity as their change listener.
 * onPreferenceChange keeps each summary current and stores the port as an int after parsing it;
 * the action bar's up arrow finishes the activity.
 */
package com.smart.syssetting;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.smart.ServerParams;
import com.smart.webplatform.R;

public class ServerSettingActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    private EditTextPreference et_biz_server_ip, et_biz_server_port;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.server_setting);
         ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Keys are the enum constant names, so they must match the preference keys in the XML
        // resource or these lookups return null.
        et_biz_server_ip = (EditTextPreference) findPreference(ServerParams.FRONT_SERVER_IP.name());
        et_biz_server_port = (EditTextPreference) findPreference(ServerParams.FRONT_SERVER_PORT.name());
        SharedPreferences sharedPreferences = et_biz_server_ip.getSharedPreferences();
        String ip = sharedPreferences.getString(ServerParams.FRONT_SERVER_IP.name(), "");
        if (!TextUtils.isEmpty(ip)) {
            et_biz_server_ip.setSummary(ip);
        }

        // The port is read as an int; 10001 is shown when nothing is stored yet.
        int port = et_biz_server_port.getSharedPreferences().getInt(ServerParams.FRONT_SERVER_PORT.name(), 10001);
        et_biz_server_port.setSummary(String.valueOf(port));

        et_biz_server_ip.setOnPreferenceChangeListener(this);
        et_biz_server_port.setOnPreferenceChangeListener(this);

    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Returning true lets the preference framework persist the address; the port preference is
        // not persistent, so the port keeps only the int written below.
        if (key.equals(ServerParams.FRONT_SERVER_IP.name())) {
            et_biz_server_ip.setSummary(String.valueOf(newValue));
        } else if (key.equals(ServerParams.FRONT_SERVER_PORT.name())) {
            int port;
            try {
                // EditTextPreference reports its new value as text, hence the String cast; "8080"
                // becomes 8080.
                port = Integer.parseInt((String) newValue);
            } catch (NumberFormatException e) {
                // An empty or non-numeric port is refused and the stored one stays.
                return false;
            }
            et_biz_server_port.setSummary(String.valueOf(newValue));
            SharedPreferences.Editor editor = preference.getEditor();
            // This writes the port as an int so getInt in onCreate can read it.
            editor.putInt(key, port).commit();
        }

        // Changes to any other key are accepted unchanged.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Other menu items are left unhandled.
        return false;

    }

}
