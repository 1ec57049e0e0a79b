/*
 * Hosts SysSettingFragment in the main_container of the activity_main layout.
 */
package com.smart.webplatform;

import android.app.Activity;
import android.os.Bundle;

import com.smart.syssetting.SysSettingFragment;

/**
 * 业务设置页面：显示系统设置
 */
public class BizSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.main_container, new SysSettingFragment()).commit();
        }
    }
}
