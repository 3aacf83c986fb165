/*
 * Edits three numeric limits (height, time and radius), kept as strings in the "setting"
 * preferences. onCreateView loads the stored values into three text fields and registers a
 * receiver on the hosting activity. When the panel closes, the receiver reads the fields, clamps
 * each value, commits it and mirrors it into static fields of MainActivity. A reset broadcast only
 * rewrites the field text. The fields, editor and preferences are shared between the view setup
 * and the receiver, so onCreateView must have run before any broadcast is handled.
 */
package com.valbetec.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valbetec.R;
import com.valbetec.activity.MainActivity;

public class SettingParamFragment extends BaseFragmentSetting {
    /**
     * The receiver reads these, so they always point at the views made by the latest onCreateView.
     */
    private EditText et_high, et_time, et_radius;
    /**
     * Shared by all three saves; each field is committed on its own, right after its value is
     * chosen.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private MsgReceiver msgReceiver;
    /**
     * Activity the current receiver was registered on; comparing it with getActivity() means only
     * a registration on the same activity is removed before a new one is made.
     */
    private Activity receiverActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_param_fragment, container, false);
        // Same "setting" file that SettingTransferFragment uses, so both pages' keys live in one
        // store.
        preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        editor = preferences.edit();

        //radio func
        // The receiver outlives the page's view, so closing the panel on another page still
        // saves this one; when the page is made again on the same screen, the earlier one goes.
        if (msgReceiver != null && receiverActivity == getActivity()) {
            receiverActivity.unregisterReceiver(msgReceiver);
        }
        receiverActivity = getActivity();
        msgReceiver =new MsgReceiver();
        IntentFilter filter=new IntentFilter();
        //航点隐藏航线、不适用、默认
        filter.addAction("com.ihunuo.ll_setting_gone");
        filter.addAction("com.ihunuo.moren");
        this.getActivity().registerReceiver(msgReceiver,filter);

        et_high = view.findViewById(R.id.et_high);
        et_time = view.findViewById(R.id.et_time);
        et_radius = view.findViewById(R.id.et_radius);
        // Stored strings go into the fields unchanged; "60" is the default for all three keys, the
        // same value the reset broadcast writes.
        et_high.setText(preferences.getString("et_high", "60"));
        et_time.setText(preferences.getString("et_time", "60"));
        et_radius.setText(preferences.getString("et_radius", "60"));
        return view;
    }

    /**
     * Inner (non-static) class, so it reaches the fragment's fields and editor directly.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each non-empty field (three digits at most, as the layout allows) is clamped, saved
            // and copied to MainActivity. An empty field leaves both the stored value and the
            // static unchanged.
            if (intent.getAction().equals("com.ihunuo.ll_setting_gone")) {
                Log.d("BitmapUtils", "onReceive: ll_setting_gonesetting");
                //检测 ：是否设置越界
                if (!et_high.getText().toString().equals("")) {
                    // Height is kept in 30..100: typed 25 is saved as "30" and sets
                    // waypointHideMax to 30, typed 150 gives 100, and typed 45 is saved as typed.
                    if (Integer.parseInt(et_high.getText().toString()) < 30) {//最小30m
                        editor.putString("et_high", "30");
                        MainActivity.waypointHideMax = 30;
                    } else if (Integer.parseInt(et_high.getText().toString()) > 100) {//最大100m
                        editor.putString("et_high", "100");
                        MainActivity.waypointHideMax = 100;
                    } else {
                        editor.putString("et_high", et_high.getText().toString());
                        MainActivity.waypointHideMax = Integer.parseInt(et_high.getText().toString());
                    }
                    editor.commit();
                    // Reloading from preferences puts the clamped value back in the field, so the
                    // user sees "100" after typing 150.
                    et_high.setText(preferences.getString("et_high", "60"));
                }

                if (!et_time.getText().toString().equals("")) {
                    // Time has only an upper bound: 75 becomes 60, and anything up to 60 is saved
                    // as typed.
                    if (Integer.parseInt(et_time.getText().toString()) > 60) {//最大60s
                        editor.putString("et_time", "60");
                        MainActivity.waypointTimeMax = 60;
                    } else {
                        editor.putString("et_time", et_time.getText().toString());
                        MainActivity.waypointTimeMax = Integer.parseInt(et_time.getText().toString());
                    }
                    editor.commit();
                    et_time.setText(preferences.getString("et_time", "60"));
                }
                if (!et_radius.getText().toString().equals("")) {
                    // Radius is kept in 5..100: 3 becomes 5, 120 becomes 100, 40 stays 40.
                    if (Integer.parseInt(et_radius.getText().toString()) < 5) {//最小5m
                        editor.putString("et_radius", "5");
                        MainActivity.surroundRadiusMax = 5;
                    } else if (Integer.parseInt(et_radius.getText().toString()) > 100) {//最大100m
                        editor.putString("et_radius", "100");
                        MainActivity.surroundRadiusMax = 100;
                    } else {
                        editor.putString("et_radius", et_radius.getText().toString());
                        MainActivity.surroundRadiusMax = Integer.parseInt(et_radius.getText().toString());
                    }
                    editor.commit();
                    et_radius.setText(preferences.getString("et_radius", "60"));
                }
            } else if (intent.getAction().equals("com.ihunuo.moren")) {
                // Reset only changes the text; preferences and the MainActivity statics keep their
                // old values until the next close broadcast saves these 60s.
                et_high.setText("60");
                et_time.setText("60");
                et_radius.setText("60");
            }
        }
    }
}
