package com.smart.webplatform

import androidx.fragment.app.Fragment

/**
 * 原生测试页面（nativeDev版本的首页）
 */
class FunctionDebugPage : Fragment()
