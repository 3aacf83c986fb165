/*
 * Joystick settings page backed by the "setting" preferences file. onCreateView binds four
 * two-button radio groups (speed, mode, gps, head) and restores each one from its stored boolean.
 * Every change goes through listen, which commits the new value and copies speed and head into
 * MainActivity.isFastMode and isCFMode. Two rows set MainActivity.send_function_state to 1 or 2
 * and show a toast. A third row opens a dialog that writes all defaults back. The editor is shared
 * by every handler, so it must be created in onCreateView before any listener can fire.
 */
package com.valbetec.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valbetec.R;
import com.valbetec.activity.MainActivity;

public class SettingJoystickFragment extends BaseFragmentSetting {
    private String TAG = "SettingJoystickFragment";
    private RadioButton cb_gps_no, cb_gps_yes;
    private RadioButton cb_speed_h, cb_speed_l;
    private RadioButton cb_mode1, cb_mode2;
    private RadioButton cb_head_no, cb_head_yes;
    private ImageView iv_accelerometer, iv_magnetometer, iv_moren;
    private LinearLayout ll_accelerometer, ll_magnetometer, ll_moren;
    private RadioGroup rg_mode, rg_gps, rg_head, rg_speed;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Bound to the looper of the thread that constructs the fragment; used only to post the reset
     * toast.
     */
    private Handler handler = new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.setting_joystick_fragment, container, false);
        preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        editor = preferences.edit();
        cb_mode1 = view.findViewById(R.id.cb_mode1);
        cb_mode2 = view.findViewById(R.id.cb_mode2);
        cb_gps_no = view.findViewById(R.id.cb_gps_no);
        cb_gps_yes = view.findViewById(R.id.cb_gps_yes);
        cb_speed_h = view.findViewById(R.id.cb_speed_h);
        cb_speed_l = view.findViewById(R.id.cb_speed_l);
        cb_head_no = view.findViewById(R.id.cb_head_no);
        cb_head_yes = view.findViewById(R.id.cb_head_yes);
        iv_accelerometer = view.findViewById(R.id.iv_accelerometer);
        iv_magnetometer = view.findViewById(R.id.iv_magnetometer);
        iv_moren = view.findViewById(R.id.iv_moren);
        ll_accelerometer = view.findViewById(R.id.ll_accelerometer);
        ll_magnetometer = view.findViewById(R.id.ll_magnetometer);
        ll_moren = view.findViewById(R.id.ll_moren);
        rg_mode = view.findViewById(R.id.rg_mode);
        rg_gps = view.findViewById(R.id.rg_gps);
        rg_head = view.findViewById(R.id.rg_head);
        rg_speed = view.findViewById(R.id.rg_speed);

        // Listeners are attached before the stored values are restored below. A restore that
        // changes the checked button therefore runs listen, which commits the same value again and
        // sets the MainActivity flags from storage.
        rg_gps.setOnCheckedChangeListener(listen);
        rg_mode.setOnCheckedChangeListener(listen);
        rg_head.setOnCheckedChangeListener(listen);
        rg_speed.setOnCheckedChangeListener(listen);
        // These defaults match the reset dialog: speed true, mode false, gps true, head false. For
        // example, a fresh install checks cb_speed_h, cb_mode2, cb_gps_yes and cb_head_no.
        if (preferences.getBoolean("speed", true)) cb_speed_h.setChecked(true);
        else cb_speed_l.setChecked(true);
        if (preferences.getBoolean("mode", false)) cb_mode1.setChecked(true);
        else cb_mode2.setChecked(true);
        if (preferences.getBoolean("gps", true)) cb_gps_yes.setChecked(true);
        else cb_gps_no.setChecked(true);
        if (preferences.getBoolean("head", false)) cb_head_yes.setChecked(true);
        else cb_head_no.setChecked(true);
        ll_accelerometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the static value changes here: 1 for this row, 2 for the magnetometer row
                // below.
                MainActivity.send_function_state = 1;
                Toast.makeText(getActivity(), getResources().getString(R.string.jiaozhuntuoluoyi), Toast.LENGTH_SHORT).show();
            }
        });
        ll_magnetometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.send_function_state = 2;
                Toast.makeText(getActivity(), getResources().getString(R.string.jiaozhundichi), Toast.LENGTH_SHORT).show();
            }
        });
        ll_moren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNormalDialog(0,getActivity());
            }
        });
        return view;
    }

    /**
     * Builds and shows a confirm dialog. Type 0 sets the reset prompt as the message; any other
     * type shows the buttons with no message. The context supplies the message, and the fragment's
     * own getString supplies the button labels.
     */
    private void showNormalDialog(int type, Context context) {
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(context);
        if (type == 0) {
            normalDialog.setMessage(context.getString(R.string.moren1));
        }
        normalDialog.setPositiveButton(getString(R.string.OK),
                (dialog, which) -> {
                    // Writes the same defaults that onCreateView assumes for missing keys, plus
                    // three text values of "60" that this page does not read. It commits them
                    // synchronously before the radio buttons are updated.
                    editor.putBoolean("gps", true);
                    editor.putBoolean("speed", true);
                    editor.putBoolean("mode", false);
                    editor.putBoolean("head", false);
                    editor.putString("et_high", "60");
                    editor.putString("et_time", "60");
                    editor.putString("et_radius", "60");
                    editor.commit();
                    // Checking these buttons runs listen for any button whose state changes, which
                    // commits the same values again. A button that was already checked fires
                    // nothing.
                    cb_speed_h.setChecked(true);
                    cb_mode2.setChecked(true);
                    cb_gps_yes.setChecked(true);
                    cb_head_no.setChecked(true);
                    // These flags are set directly because listen only updates them when the speed
                    // or head button actually changes, for example when cb_speed_h was already
                    // checked.
                    MainActivity.isFastMode = true;
                    MainActivity.isCFMode= false;
                    // the parameter page shows the reset values too
                    getActivity().sendBroadcast(new Intent("com.ihunuo.moren"));
                    // Posted to the handler so the toast shows after this click callback returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.moren_ok), Toast.LENGTH_SHORT).show();
                        }
                    });
                });

        // Cancel only closes the dialog; nothing is written.
        normalDialog.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> {

                });
        // 显示
        normalDialog.show();
    }
    /**
     * Shared by all four groups. It switches on the group's current checked id, so a group cleared
     * to no selection (-1) matches no case and writes nothing.
     */
    private RadioGroup.OnCheckedChangeListener listen = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getCheckedRadioButtonId()) {
                case R.id.cb_gps_no:
                    // gps and mode are only stored, not copied to MainActivity, unlike head and
                    // speed below.
                    editor.putBoolean("gps", false);
                    editor.commit();
                    break;
                case R.id.cb_gps_yes:
                    editor.putBoolean("gps", true);
                    editor.commit();
                    Log.d(TAG, "onCheckedChanged: cb_gps_yes");
                    break;
                case R.id.cb_mode1:
                    editor.putBoolean("mode", true);
                    editor.commit();
                    break;
                case R.id.cb_mode2:
                    editor.putBoolean("mode", false);
                    editor.commit();
                    break;
                case R.id.cb_head_no:
                    editor.putBoolean("head", false);
                    editor.commit();
                    MainActivity.isCFMode = false;
                    break;
                case R.id.cb_head_yes:
                    editor.putBoolean("head", true);
                    editor.commit();
                    MainActivity.isCFMode = true;
                    break;
                case R.id.cb_speed_h:
                    editor.putBoolean("speed", true);
                    editor.commit();
                    MainActivity.isFastMode = true;
                    break;
                case R.id.cb_speed_l:
                    editor.putBoolean("speed", false);
                    editor.commit();
                    MainActivity.isFastMode = false;
                    break;

            }
        }
    };
}
