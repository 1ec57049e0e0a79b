/*
 * Binds the layout's ivFlash and ivLeft image views to ScanQr2Activity's ivFlash and iv_back
 * fields, and unbind clears both fields.
 */
package com.smart.qr;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.smart.webplatform.R;

public class ScanQr2Activity_ViewBinding implements Unbinder {
  private ScanQr2Activity target;

  public ScanQr2Activity_ViewBinding(ScanQr2Activity target) {
    // With no root view given, the window's decor view is searched, so the whole activity layout
    // is covered.
    this(target, target.getWindow().getDecorView());
  }

  public ScanQr2Activity_ViewBinding(ScanQr2Activity target, View source) {
    this.target = target;

    target.ivFlash = Utils.findRequiredViewAsType(source, R.id.ivFlash, "field 'ivFlash'", ImageView.class);
    target.iv_back = Utils.findRequiredViewAsType(source, R.id.ivLeft, "field 'iv_back'", ImageView.class);
  }

  @Override
  public void unbind() {
    ScanQr2Activity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivFlash = null;
    target.iv_back = null;
  }
}
