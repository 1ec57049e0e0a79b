/*
 * Binds TopStatusFragment's four views from the inflated layout and attaches debounced click
 * listeners that call exitApp and setServerParams. The constructor fails fast if a required id is
 * missing or has the wrong view type. The two clickable views are kept so that unbind can remove
 * their listeners; unbind also nulls the fragment's fields and may run only once.
 */
package com.smart.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.smart.webplatform.R;

public class TopStatusFragment_ViewBinding implements Unbinder {
  private TopStatusFragment target;

  /**
   * Held only so unbind can clear their click listeners.
   */
  private View exitAppView;
  private View setServerParamsView;

  @UiThread
  public TopStatusFragment_ViewBinding(final TopStatusFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_machine_number, "field 'tv_machine_number' and method 'exitApp'");
    target.tv_machine_number = Utils.castView(view, R.id.tv_machine_number, "field 'tv_machine_number'", TextView.class);
    exitAppView = view;
    // Receives the performClick calls that the fragment's touch listener makes on each release.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exitApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.imv_connect_status, "field 'imv_connect_status' and method 'setServerParams'");
    target.imv_connect_status = Utils.castView(view, R.id.imv_connect_status, "field 'imv_connect_status'", ImageView.class);
    setServerParamsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setServerParams();
      }
    });
    target.imv_reg = Utils.findRequiredViewAsType(source, R.id.imv_authorization, "field 'imv_reg'", ImageView.class);
    target.imv_attendance = Utils.findRequiredViewAsType(source, R.id.imv_attendance, "field 'imv_attendance'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TopStatusFragment target = this.target;
    // A second unbind throws, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_machine_number = null;
    target.imv_connect_status = null;
    target.imv_reg = null;
    target.imv_attendance = null;

    exitAppView.setOnClickListener(null);
    exitAppView = null;
    setServerParamsView.setOnClickListener(null);
    setServerParamsView = null;
  }
}
