/*
 * Entry screen that keeps the display on, asks for storage, location, phone-state and audio
 * permissions, creates the media folders and starts the HnDevice link. From here the user moves on
 * to MainActivity or KeyExplainActivity. onCreate fetches the HnDevice singleton, gives it a
 * callback that sends the first-connect message once its TCP channel is created, then starts TCP
 * and the real-time UDP channel. onDestroy shuts the device down, so the link lasts as long as
 * this activity.
 */
package com.valbetec.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbetec.R;
import com.valbetec.data.AppData;
import com.obdafen.hndevice.HnDevice;

import java.io.File;

public class LaunchActivity extends AppCompatActivity {

    private HnDevice hnDevice;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_launch);
        initView();
        // requestPermissions returns at once, so createPath and the device setup run before the
        // user has answered the dialog.
        verifyStoragePermissions(this);
        createPath();

        hnDevice = HnDevice.getInstance();
        // The created-callback is installed before initTcp, so it is already in place when that
        // call sets up the connection.
        hnDevice.getHnTcp().setHnTcpCreatedInterface(() -> hnDevice.sendTcpFirstConnect());
        hnDevice.initTcp();
        hnDevice.initRtUdp(this);

    }

    private void initView() {
        TextView tvVersion = findViewById(R.id.tv_version);
        ImageView ivLogo = findViewById(R.id.logo);
        LinearLayout llStart = findViewById(R.id.ll_start);
        LinearLayout llHelp = findViewById(R.id.ll_help);

        tvVersion.setText("version:1.1.3");
        ivLogo.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        llStart.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        llHelp.setOnClickListener(v -> startActivity(new Intent(this, KeyExplainActivity.class)));
    }

    //创建文件夹
    private void createPath() {
        File file = new File(AppData.Path_Photo_Video_Save);
        if (!file.exists()) {
            file.mkdirs();
        }
        //新建录像h264文件夹
        file = new File(AppData.Path_H264_Save);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * If any one of the six permissions is missing, all six in PERMISSIONS_STORAGE are requested
     * in one dialog with request code REQUEST_EXTERNAL_STORAGE; when all are granted nothing
     * happens. Any exception is printed and swallowed, so the caller continues either way.
     */
    public static void verifyStoragePermissions(Activity activity) {

        try {
            //检测所需权限
            int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE");
            int permission2 = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
            int permission3 = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION");
            int permission4 = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION");
            int permission5 = ActivityCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE");
            int permission6 = ActivityCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO");

            if (permission != PackageManager.PERMISSION_GRANTED
                    || permission2 != PackageManager.PERMISSION_GRANTED
                    || permission3 != PackageManager.PERMISSION_GRANTED
                    || permission4 != PackageManager.PERMISSION_GRANTED
                    || permission5 != PackageManager.PERMISSION_GRANTED
                    || permission6 != PackageManager.PERMISSION_GRANTED) {
                // 缺少权限时去申请，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Must list the same permissions that verifyStoragePermissions checks, since only this array
     * is passed to the request.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_PHONE_STATE",
            "android.permission.RECORD_AUDIO"
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hnDevice.onDestroy();
    }
}
