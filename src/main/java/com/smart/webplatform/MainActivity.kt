/*
 * Hosts a single screen: on first creation it adds one chosen fragment to main_container, and it
 * passes NFC events to two SmartCardController singletons from different packages. Both
 * controllers get initNFC in onCreate and each new intent through setNewTag, but only the nonet
 * controller is started in onResume and stopped in onPause.
 */
package com.smart.webplatform

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.smart.card.nonet.SmartCardController
import com.smart.utils.PreferenceUtils

class MainActivity : FragmentActivity() {
    val TAG = MainActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Both controllers are set up with this activity before any resume or new-intent callback
        // can reach them.
        SmartCardController.getInstance().initNFC(this)
        com.smart.card.netdepend.SmartCardController.getInstance().initNFC(this)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            directToFragment()
        }
    }

    /**
     * 卡片靠近时由前台分发送来的NFC意图交给两代读卡控制器
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        SmartCardController.getInstance().setNewTag(intent)
        com.smart.card.netdepend.SmartCardController.getInstance().setNewTag(intent)
    }

    override fun onResume() {
        super.onResume()
        // Paired with stopNFC in onPause, so starting and stopping follow each foreground period.
        SmartCardController.getInstance().startNFC()
    }

    override fun onPause() {
        SmartCardController.getInstance().stopNFC()
        super.onPause()
    }


    /**
     * 页面分发
     */
    fun directToFragment() {
        // Each read of the property runs its getter and builds a new fragment instance.
        val fragment = fragment
        supportFragmentManager
            .beginTransaction()
            .add(R.id.main_container, fragment)
            .commit()
    }

    private val fragment: Fragment
        /**
         * 获取要展示的Fragment
         * @return Fragment
         */
        private get() {
            /**
             * 原生测试页面
             */
            if ("standard".equals("nativeDev")) {
                return FunctionDebugPage()
            }
            /**
             * standard版本加载本地保存的地址，否则加载host_url；
             * 地址为空时进入地址设置页面。
             */
            val url: String
            if ("standard".equals("standard")) {
                // With no saved key_url the empty default applies, and the getter falls through to
                // URLSettingFragment.
                url = PreferenceUtils.getString(this, "key_url", "")
            } else {
                url = getString(R.string.host_url)
            }
            // Example: a saved address yields a WebPageFragment carrying it under key_url, while
            // an empty string yields URLSettingFragment.
            val fragment: Fragment = if (!TextUtils.isEmpty(url)) {
                val webPageFragment = WebPageFragment()
                val arg = Bundle()
                arg.putString("key_url", url)
                webPageFragment.setArguments(arg)
                webPageFragment
            } else {
                URLSettingFragment()
            }
            return fragment
        }
}
