/*
 * Builds the transmission settings page: an image-flip row, the iv_yuntai icon, the sb_yaw slider
 * and a 720p/VGA choice. A click on the flip row sends an image-flip command through the HnDevice
 * singleton, and a click on the icon sets MainActivity.send_function_state. Slider moves are
 * turned into a two-byte value kept in the static sb_yaw_num for other code to read. The
 * resolution choice is restored from the "setting" preferences before its listener is attached.
 * After that, each change updates AppData.is720P, is committed and is announced with a broadcast.
 */
package com.valbetec.fragment;

import android.content.Context;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.valbetec.R;
import com.valbetec.activity.MainActivity;
import com.valbetec.data.AppData;
import com.obdafen.hndevice.HnDevice;

public class SettingTransferFragment extends BaseFragmentSetting {
    private ImageView iv_yuntai;
    private SeekBar sb_pitch, sb_yaw;
    private RadioButton cb_720p, cb_vga;
    private RadioGroup rg_720p_vga;
    private LinearLayout ll_xiangjifangzhuan, ll_verson_shebei;
    /**
     * Static, so each onCreateView replaces it with the newest page's view; any code holding it
     * sees only the latest page.
     */
    public static TextView tv_verseon_shebei;
    //系统变量
    private boolean isReversal = true;//判断图传是否旋转
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    private Handler handler = new Handler();
    /**
     * Static arrays, so every instance of this page writes the same two bytes; they are read
     * outside the slider listener.
     */
    public static byte[] sb_pitch_num = new byte[2], sb_yaw_num = new byte[2];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_transfer_fragment, container, false);
        preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        editor = preferences.edit();

        iv_yuntai = view.findViewById(R.id.iv_yuntai);
        sb_pitch = view.findViewById(R.id.sb_pitch);
        sb_yaw = view.findViewById(R.id.sb_yaw);
        cb_720p = view.findViewById(R.id.cb_720p);
        cb_vga = view.findViewById(R.id.cb_vga);
        rg_720p_vga = view.findViewById(R.id.rg_720p_vga);
        ll_xiangjifangzhuan = view.findViewById(R.id.ll_xiangjifangzhuan);
        ll_verson_shebei = view.findViewById(R.id.ll_verson_shebei);
        tv_verseon_shebei = view.findViewById(R.id.tv_verseon_shebei);
        ll_xiangjifangzhuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click sends one command; the page keeps no flip state of its own.
                HnDevice.getInstance().sendImageFlip();
            }
        });
        ll_verson_shebei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);

        iv_yuntai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sets a static on MainActivity; nothing is sent from this listener.
                MainActivity.send_function_state = 6;
            }
        });
        sb_yaw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 180 is the centre. Below it, the first byte is -128 and the second
                // holds the distance below centre, so 150 gives {-128, 30}. From 180 up, the first
                // byte is 0, so 200 gives {0, 20} and 180 gives {0, 0}.
                if (progress < 180) {
                    sb_yaw_num[0] = (byte) (-128);
                    sb_yaw_num[1] = (byte) (180 - progress);
                    Log.d("aaa", "onProgressChanged: ----------");
                } else {
                    sb_yaw_num[0] = 0;
                    sb_yaw_num[1] = (byte) (progress - 180);
                    Log.d("aaa", "onProgressChanged: +++++++++");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
//cb_720p、cb_vga选择的记忆功能
        if (preferences.getBoolean("720p/vga", true)) {
            // A missing key means 720p, since the default is true.
            cb_720p.setChecked(true);
        } else {
            cb_vga.setChecked(true);
        }
        // Attached only after the restore above, so restoring the saved choice neither saves it
        // again nor sends the broadcast.
        rg_720p_vga.setOnCheckedChangeListener(listen);
        return view;
    }


    /**
     * Both buttons keep the flag, the stored boolean and the broadcast in step, so the three
     * always change together.
     */
    private RadioGroup.OnCheckedChangeListener listen = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getCheckedRadioButtonId()) {
                case R.id.cb_720p:
                    AppData.is720P = true;
                    editor.putBoolean("720p/vga", true);
                    editor.commit();
                    // The broadcast carries no extras; receivers learn the choice from
                    // AppData.is720P or the stored preference.
                    getActivity().sendBroadcast(new Intent("com.ihunuo.720p/vga"));
                    break;
                case R.id.cb_vga:
                    AppData.is720P = false;
                    editor.putBoolean("720p/vga", false);
                    editor.commit();
                    getActivity().sendBroadcast(new Intent("com.ihunuo.720p/vga"));
                    break;
                // Any other id, such as -1 when nothing is checked, changes nothing.
                default:
                    break;
            }
        }
    };

}
