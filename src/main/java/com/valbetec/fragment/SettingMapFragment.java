/*
 * Map settings page backed by the same "setting" preferences file as the joystick page.
 * onCreateView restores three yes/no radio groups (center, shoudongjiaozhun, guide), all
 * defaulting to false. It also restores a seek bar whose stored progress sets
 * MainActivity.Point_sampling_accuracy to progress plus 5. Radio changes go through listen and are
 * committed at once. The two map-type checkboxes only broadcast an intent and store nothing, and
 * the button opens the map library's OfflineMapActivity.
 */
package com.valbetec.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.amap.api.maps.offlinemap.OfflineMapActivity;
import com.valbetec.R;
import com.valbetec.activity.MainActivity;

public class SettingMapFragment extends BaseFragmentSetting implements CompoundButton.OnCheckedChangeListener {
    private Button btn_OffMaps;
    private CheckBox fyd_gps_standard;
    private CheckBox fyd_gps_statellite;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private RadioGroup rg1, rg2, rg3;
    private RadioButton cb_center_yes, cb_center_no;
    private RadioButton cb_shoudongjiaozhun_yes, cb_shoudongjiaozhun_no;
    private RadioButton cb_guide_yes, cb_guide_no;
    private SeekBar fyd_sb_handianjingdu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_map_fragment, container, false);
        // Same file name and mode as the joystick page, so both pages read and write one shared
        // set of keys.
        preferences = getActivity().getSharedPreferences("setting", Activity.MODE_PRIVATE);
        editor = preferences.edit();
        fyd_gps_standard = view.findViewById(R.id.fyd_gps_standard);
        fyd_gps_statellite = view.findViewById(R.id.fyd_gps_statellite);
        btn_OffMaps = view.findViewById(R.id.btn_OffMaps);
        cb_center_yes = view.findViewById(R.id.cb_center_yes);
        cb_center_no = view.findViewById(R.id.cb_center_no);

        cb_shoudongjiaozhun_no = view.findViewById(R.id.cb_shoudongjiaozhun_no);
        cb_shoudongjiaozhun_yes = view.findViewById(R.id.cb_shoudongjiaozhun_yes);
        cb_guide_no = view.findViewById(R.id.cb_guide_no);
        cb_guide_yes = view.findViewById(R.id.cb_guide_yes);
        rg1 = view.findViewById(R.id.rg_1);
        rg2 = view.findViewById(R.id.rg_2);
        rg3 = view.findViewById(R.id.rg_3);
        fyd_sb_handianjingdu = view.findViewById(R.id.fyd_sb_handianjingdu);
        fyd_gps_standard.setOnCheckedChangeListener(this);
        fyd_gps_statellite.setOnCheckedChangeListener(this);
        btn_OffMaps.setOnClickListener(new ButtonListener());
        // Attached before the restore below, so a restore that changes the checked button runs
        // listen and commits the same stored value again.
        rg1.setOnCheckedChangeListener(listen);
        rg2.setOnCheckedChangeListener(listen);
        rg3.setOnCheckedChangeListener(listen);
        // Missing keys default to false, which checks the no button of each group.
        if (preferences.getBoolean("center", false)) {
            cb_center_yes.setChecked(true);
        } else {
            cb_center_no.setChecked(true);
        }
        if (preferences.getBoolean("shoudongjiaozhun", false)) {
            cb_shoudongjiaozhun_yes.setChecked(true);
        } else {
            cb_shoudongjiaozhun_no.setChecked(true);
        }
        if (preferences.getBoolean("guide", false)) {
            cb_guide_yes.setChecked(true);
        } else {
            cb_guide_no.setChecked(true);
        }
        // The stored value is the raw seek bar progress, defaulting to 0; the offset is added only
        // when copying the value to MainActivity.
        int progress = preferences.getInt("Point_sampling_accuracy", 0);
        Log.d("ccc", "progress: " + progress);
        // Set directly because the seek bar listener is attached only after setProgress, so
        // restoring the progress never reaches onProgressChanged. For example, stored 0 gives 5
        // and stored 10 gives 15.
        MainActivity.Point_sampling_accuracy  = progress+5;
        fyd_sb_handianjingdu.setProgress(progress);
        fyd_sb_handianjingdu.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for drag and programmatic changes alike, since fromUser is ignored, and
                // commits on every step while dragging.
                editor.putInt("Point_sampling_accuracy", progress);
                editor.commit();
                MainActivity.Point_sampling_accuracy = progress + 5;
                Log.d("ccc", "onProgressChanged: " + MainActivity.Point_sampling_accuracy);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return view;
    }

    /**
     * Ignores clicks from any view other than btn_OffMaps, which opens the map library's offline
     * map screen.
     */
    private class ButtonListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_OffMaps) {
                startActivity(new Intent(getActivity(), OfflineMapActivity.class));
            }
        }
    }

    /**
     * Fires on both checking and unchecking and ignores isChecked, so any change on a box sends
     * that box's broadcast. Nothing here saves their state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.fyd_gps_standard:
                getActivity().sendBroadcast(new Intent("com.hunuo.map_standard"));
                break;
            case R.id.fyd_gps_statellite:
                getActivity().sendBroadcast(new Intent("com.hunuo.map_statellite"));
                break;
        }

    }

    /**
     * Switches on the group's current checked id, so a cleared group (-1) writes nothing. Each
     * choice is committed at once, and none is copied to MainActivity.
     */
    private RadioGroup.OnCheckedChangeListener listen = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getCheckedRadioButtonId()) {
                case R.id.cb_center_yes:
                    editor.putBoolean("center", true);
                    editor.commit();
                    break;
                case R.id.cb_center_no:
                    editor.putBoolean("center", false);
                    editor.commit();
                    break;
                case R.id.cb_shoudongjiaozhun_yes:
                    editor.putBoolean("shoudongjiaozhun", true);
                    editor.commit();
                    break;
                case R.id.cb_shoudongjiaozhun_no:
                    editor.putBoolean("shoudongjiaozhun", false);
                    editor.commit();
                    break;
                case R.id.cb_guide_no:
                    editor.putBoolean("guide", false);
                    editor.commit();
                    break;
                case R.id.cb_guide_yes:
                    editor.putBoolean("guide", true);
                    editor.commit();
                    break;

            }
        }
    };
}
