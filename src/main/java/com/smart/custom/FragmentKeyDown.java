/*
 * Lets a host hand key presses to a fragment, which answers with a boolean.
 */
package com.smart.custom;

import android.view.KeyEvent;

public interface FragmentKeyDown {
    boolean onFragmentKeyDown(int keyCode, KeyEvent event);
}
