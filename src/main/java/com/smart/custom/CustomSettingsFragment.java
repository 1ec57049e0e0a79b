/*
 * An AgentWebFragment whose getSettings returns CustomSettings, so the web view gets the custom
 * settings.
 */
package com.smart.custom;

import android.os.Bundle;

import com.just.agentweb.IAgentWebSettings;

public class CustomSettingsFragment extends AgentWebFragment {

    public static AgentWebFragment getInstance(Bundle bundle) {
        CustomSettingsFragment mAgentWebFragment = new CustomSettingsFragment();
        // A null bundle leaves the fragment without arguments.
        if (bundle != null)
            mAgentWebFragment.setArguments(bundle);
        return mAgentWebFragment;
    }

    @Override
    public IAgentWebSettings getSettings() {
        return new CustomSettings();
    }
}
