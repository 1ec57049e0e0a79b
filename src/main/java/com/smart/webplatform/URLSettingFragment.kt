/*
 * Asks for a URL. On confirm, a blank entry shows a toast. Otherwise the trimmed URL is saved in
 * preferences and a WebPageFragment carrying it is swapped into main_container.
 */
package com.smart.webplatform

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.smart.utils.PreferenceUtils

/**
 * 地址设置页面：首次启动时输入web app的地址，保存后进入网页
 */
class URLSettingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mView = inflater.inflate(R.layout.frag_url_setting, container, false)
        val etUrl = mView.requireViewById<EditText>(R.id.et_url)
        mView.requireViewById<View>(R.id.btn_confirm).setOnClickListener {
            // Trimming first means an entry made only of spaces counts as empty.
            val url = etUrl.text.toString().trim()
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(activity, R.string.url_empty, Toast.LENGTH_SHORT).show()
            } else {
                // Saved under "key_url", where MainActivity looks on the next start.
                PreferenceUtils.putString(activity, "key_url", url)
                val webPageFragment = WebPageFragment()
                val arg = Bundle()
                // The same URL also goes in as a fragment argument, under the key used for the
                // preference.
                arg.putString("key_url", url)
                webPageFragment.setArguments(arg)
                // parentFragmentManager is the manager that holds this fragment, so the web page
                // takes this fragment's place in main_container.
                parentFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_container, webPageFragment)
                    .commit()
            }
        }
        return mView
    }
}
