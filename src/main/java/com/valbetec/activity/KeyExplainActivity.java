package com.valbetec.activity;

import android.os.Bundle;

import com.valbetec.R;

/**
 * Key help screen: explains the flight screen's buttons; "back" closes it.
 */
public class KeyExplainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_explain);
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
    }
}
