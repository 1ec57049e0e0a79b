/*
 * Connects ModifyPwdFragment to its inflated layout: the constructor looks up each view, stores it
 * in the fragment's fields and attaches debounced click listeners that call modifyPwd, toMainPage
 * and exitLogin. The three view fields keep the clicked views so unbind can detach their listeners
 * later. The constructor needs the already inflated root view, as passed by ButterKnife.bind in
 * onCreateView, and unbind may only be called once per binding.
 */
package com.smart.nativepage.modify.pwd;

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

public class ModifyPwdFragment_ViewBinding implements Unbinder {
  private ModifyPwdFragment target;

  /**
   * Holds the modify button so unbind can clear its listener.
   */
  private View view2131230788;

  private View view2131230925;

  private View view2131230927;

  @UiThread
  public ModifyPwdFragment_ViewBinding(final ModifyPwdFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup that fails if the id is missing from the layout or the view has a
    // different type.
    target.et_old_pwd = Utils.findRequiredViewAsType(source, R.id.et_old_pwd, "field 'et_old_pwd'", EditText.class);
    target.et_new_pwd = Utils.findRequiredViewAsType(source, R.id.et_new_pwd, "field 'et_new_pwd'", EditText.class);
    target.et_new_pwd_again = Utils.findRequiredViewAsType(source, R.id.et_new_pwd_again, "field 'et_new_pwd_again'", EditText.class);
    // The button is needed both as a field and as a click source, so it is fetched once as a plain
    // View, cast for the field, and kept for unbinding.
    view = Utils.findRequiredView(source, R.id.btn_modify, "field 'btn_modify' and method 'modifyPwd'");
    target.btn_modify = Utils.castView(view, R.id.btn_modify, "field 'btn_modify'", Button.class);
    view2131230788 = view;
    // The debouncing listener ignores rapid repeat clicks, so a double tap does not start two
    // password changes.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.modifyPwd();
      }
    });
    target.tv_tip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tv_tip'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'iv_back' and method 'toMainPage'");
    target.iv_back = Utils.castView(view, R.id.iv_back, "field 'iv_back'", ImageView.class);
    view2131230925 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toMainPage();
      }
    });
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title_top, "field 'tv_title'", TextView.class);
    // The exit view has only a click handler and no field, so it is stored only here for later
    // cleanup.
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
    ModifyPwdFragment target = this.target;
    // Clearing target on the first call makes a second unbind throw instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et_old_pwd = null;
    target.et_new_pwd = null;
    target.et_new_pwd_again = null;
    target.btn_modify = null;
    target.tv_tip = null;
    target.iv_back = null;
    target.tv_title = null;

    // Listeners are removed because each anonymous listener captures the fragment and would
    // otherwise keep calling it.
    view2131230788.setOnClickListener(null);
    view2131230788 = null;
    view2131230925.setOnClickListener(null);
    view2131230925 = null;
    view2131230927.setOnClickListener(null);
    view2131230927 = null;
  }
}
