package com.smart.nativepage.charge_fee;

import android.support.v4.app.Fragment;

/**
 * 费用数额输入
 * */
public class ChargeParamsInputPage extends Fragment {
}
