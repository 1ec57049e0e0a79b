/*
 * Fragment that inflates frag_function_debug and places MainFunctionPage as a child in its
 * function_debug_container.
 */
package com.smart.webplatform

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.smart.nativepage.mainfunc.MainFunctionPage

/**
 * 原生测试页面（nativeDev版本的首页）：在此调试原生功能，显示原生首页
 */
class FunctionDebugPage : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_function_debug, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores MainFunctionPage by itself.
        // Replacing only on first creation avoids a second instance.
        if (savedInstanceState == null) {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.function_debug_container, MainFunctionPage())
                .commit()
        }
    }
}
