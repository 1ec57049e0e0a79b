/*
 * Connects the layout's views to the fragment's fields and wires three clicks to its modify,
 * goBack and exitLogin methods. unbind then undoes all of that. The constructor needs the inflated
 * root, and unbind may be called only once.
 */
package com.smart.nativepage.modify.limit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.smart.webplatform.R;

public class ModifyLimitFragment_ViewBinding implements Unbinder {
  /**
   * Cleared to null in unbind, which is how a second unbind call is detected.
   */
  private ModifyLimitFragment target;

  /**
   * Each of these fields keeps a clicked view so unbind can remove its listener.
   */
  private View view2131230788;

  private View view2131230925;

  private View view2131230927;

  @UiThread
  public ModifyLimitFragment_ViewBinding(final ModifyLimitFragment target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if the id is missing from the layout, and the description string
    // names the field in that error.
    target.et_each = Utils.findRequiredViewAsType(source, R.id.et_each, "field 'et_each'", EditText.class);
    target.et_daily = Utils.findRequiredViewAsType(source, R.id.et_daily, "field 'et_daily'", EditText.class);
    // The same view is both the button field and the click target, so it is found once and then
    // cast.
    view = Utils.findRequiredView(source, R.id.btn_modify, "field 'btn_modify' and method 'modify'");
    target.btn_modify = Utils.castView(view, R.id.btn_modify, "field 'btn_modify'", Button.class);
    view2131230788 = view;
    // The debouncing listener drops repeated clicks that come in quick succession, then forwards
    // to the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.modify();
      }
    });
    target.tv_tip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tv_tip'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'iv_back' and method 'goBack'");
    target.iv_back = Utils.castView(view, R.id.iv_back, "field 'iv_back'", ImageView.class);
    view2131230925 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBack();
      }
    });
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title_top, "field 'tv_title'", TextView.class);
    target.tv_update_tip = Utils.findRequiredViewAsType(source, R.id.tv_update_tip, "field 'tv_update_tip'", TextView.class);
    // This view has no fragment field; only its click is bound.
    view = Utils.findRequiredView(source, R.id.iv_exit_login, "method 'exitLogin'");
    view2131230927 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exitLogin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ModifyLimitFragment target = this.target;
    // A second unbind fails here instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et_each = null;
    target.et_daily = null;
    target.btn_modify = null;
    target.tv_tip = null;
    target.iv_back = null;
    target.tv_title = null;
    target.tv_update_tip = null;

    // Removing the listeners stops them from calling into the fragment after unbind.
    view2131230788.setOnClickListener(null);
    view2131230788 = null;
    view2131230925.setOnClickListener(null);
    view2131230925 = null;
    view2131230927.setOnClickListener(null);
    view2131230927 = null;
  }
}
