/*
 * Shows a list of selectable images and closes when the back area is tapped. Picking an image is
 * handled inside DaTouTieAdapter, which is given this activity so it can finish it once a choice
 * is made.
 */
package com.valbetec.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valbetec.R;
import com.valbetec.adapter.DaTouTieAdapter;

public class DaTouTieActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_back;
    private ListView lv_datoutie;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_da_tou_tie);
        ll_back = findViewById(R.id.ll_back);
        lv_datoutie = findViewById(R.id.lv_datoutie);

        ll_back.setOnClickListener(this);

        DaTouTieAdapter daTouTieAdapter = new DaTouTieAdapter(this);
        lv_datoutie.setAdapter(daTouTieAdapter);

    }

    @Override
    public void onClick(View v) {
        if (v == ll_back) {
            finish();
        }
    }

}
