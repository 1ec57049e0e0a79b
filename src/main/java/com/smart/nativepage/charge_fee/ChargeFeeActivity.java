/*
 * Entry screen for the fee module; on creation it only inflates activity_charge_fee, whose content
 * decides what is shown.
 */
package com.smart.nativepage.charge_fee;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.smart.webplatform.R;

/**
 * 缴费模块入口
 * */
public class ChargeFeeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_fee);

    }
}
