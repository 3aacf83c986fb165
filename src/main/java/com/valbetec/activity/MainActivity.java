/*
 * Drives the flight screen from the main thread: a Handler task fills gpsProtocal every 50 ms from
 * the two sticks, the stored settings and any pending one-shot flags, and sends it through
 * UdpHelper as the control frame. Device replies and requests arrive as broadcasts, which the
 * receiver turns into telemetry text, map moves, photos, recordings, orbit confirmation and the
 * waypoint upload handshake. Map taps in waypoint mode collect a route that the go button uploads
 * one point per acknowledgement before setting pointFly. onResume and onPause start and stop the
 * video and flight control, and onDestroy removes the timer, the receiver and the preference and
 * location listeners.
 */
package com.valbetec.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.obdafen.hndevice.HnDevice;
import com.obdafen.hndevice.HnDeviceInterface;
import com.obdafen.hndevice.ai.AiThread;
import com.obdafen.hndevice.opengles.view.HnGlSurfaceView;
import com.valbetec.R;
import com.valbetec.adapter.DaTouTieAdapter;
import com.valbetec.data.AppData;
import com.valbetec.data.Waypoint;
import com.valbetec.fragment.FragmentFactory;
import com.valbetec.mywidget.RockerButton;
import com.valbetec.udp.GPSProtocal;
import com.valbetec.udp.UdpHelper;
import com.valbetec.utils.UIUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The flight screen: live video with the chosen sticker, two sticks, photo and recording, gesture
 * capture, the map with GPS flight, and the settings panel. A timer sends the control frame.
 */
public class MainActivity extends AppCompatActivity implements HnDeviceInterface, View.OnClickListener,
        AMap.OnMapClickListener {
    /**
     * Screen density, set in onCreate before the layout inflates.
     */
    public static float scale;
    /**
     * Minimum distance in metres between two waypoints; the stored setting is an offset, so a
     * stored 0 gives 5 m.
     */
    public static int Point_sampling_accuracy = 5;
    /**
     * Altitude given to each new waypoint; read from settings in onCreate.
     */
    public static int waypointHideMax = 60;
    /**
     * Hold time given to each new waypoint; read from settings in onCreate.
     */
    public static int waypointTimeMax = 60;
    /**
     * Orbit radius sent when an orbit is requested; read from settings in onCreate.
     */
    public static int surroundRadiusMax = 60;
    /**
     * A calibration request from the settings: 1 accelerometer, 2 magnetometer, 6 gimbal.
     */
    public static int send_function_state;
    /**
     * Copied into every control frame as fastMode and cFMode.
     */
    public static boolean isFastMode = true;
    public static boolean isCFMode;

    /**
     * Milliseconds between control frames, so 20 frames a second.
     */
    private static final int CONTROL_PERIOD = 50;
    /**
     * How many control frames a one-shot flag or a calibration request stays set.
     */
    private static final int PULSE_FRAMES = 10;
    /**
     * Index i here is the index fillControl passes to pulse(i): lock, takeoff, land, home, stop,
     * flip.
     */
    private static final int[] PULSE_BUTTONS = {R.id.btn_lock, R.id.btn_takeoff, R.id.btn_land,
            R.id.btn_home, R.id.btn_stop, R.id.btn_flip};

    /**
     * Handed to UdpHelper in onCreate; the broadcast handlers read its aircraft fields (position,
     * telemetry, remote flags) right after the matching response.
     */
    public final GPSProtocal gpsProtocal = new GPSProtocal();
    /**
     * Frames left for each one-shot flag, in the order of PULSE_BUTTONS.
     */
    private final int[] pulses = new int[PULSE_BUTTONS.length];
    /**
     * Frames the current calibration request has been sent for; fillControl clears it together
     * with send_function_state.
     */
    private int functionFrames;
    /**
     * Counts control frames so the link line refreshes only every 20th.
     */
    private int ticks;
    private final Handler handler = new Handler();
    private SharedPreferences preferences;
    private HnDevice hnDevice;
    private UdpHelper udpHelper;
    private AiThread aiThread;
    private boolean isGestureOn;
    /**
     * Set once the GL view reports its first rendered frame; shown in the link line.
     */
    private boolean isVideoShown;

    private HnGlSurfaceView hnGlView;
    private View flVideo;
    private ImageView ivSticker;
    private RockerButton rockerLeft;
    private RockerButton rockerRight;
    private TextView tvTelemetry;
    private TextView tvLink;
    private View llSetting;

    private MapView mapView;
    private AMap aMap;
    private Marker planeMarker;
    private LocationManager locationManager;
    private boolean isWaypointMode;
    public final List<Waypoint> waypoints = new ArrayList<>();
    /**
     * Kept in step with waypoints, one marker per point in the same order, so clearing removes
     * both together.
     */
    private final List<Marker> waypointMarkers = new ArrayList<>();
    /**
     * The number of the waypoint last sent and not yet acknowledged, 0 for none.
     */
    private int sentWaypoint;

    /**
     * Reposts itself after each run, so frames go out from onCreate until onDestroy removes it.
     */
    private final Runnable controlTask = new Runnable() {
        @Override
        public void run() {
            fillControl();
            udpHelper.sendControlData(gpsProtocal.getControlData());
            // Every 20th frame at 50 ms each refreshes the link line about once a second.
            if (++ticks % 20 == 0) {
                showLink();
            }
            handler.postDelayed(this, CONTROL_PERIOD);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.hunuo.response.two":
                    // No break: a position reply moves the marker and then also refreshes the
                    // telemetry line below.
                    movePlane();
                case "com.hunuo.response.one":
                    showTelemetry();
                    break;
                case "com.hunuo.response.remote.control":
                    // The remote flags are read from gpsProtocal, so each set flag triggers its
                    // action once per broadcast.
                    if (gpsProtocal.remote_photo == 1) {
                        takePhoto();
                    }
                    if (gpsProtocal.remote_recording == 1) {
                        toggleRecording();
                    }
                    break;
                case AiThread.MSG_AI_PHOTO:
                    takePhoto();
                    break;
                case AiThread.MSG_AI_VIDEO:
                    toggleRecording();
                    break;
                case "com.ihunuo.720p/vga":
                    applyVideoRatio();
                    break;
                case "com.hunuo.map_standard":
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    break;
                case "com.hunuo.map_statellite":
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    break;
                // Tapping orbit only sends the request; the flag and the button mark change only
                // when this confirmation arrives.
                case "com.hunuo.response.surround":
                    gpsProtocal.circleFly = 1;
                    mark(findViewById(R.id.btn_orbit), true);
                    break;
                case "com.hunuo.response.waypoint":
                    // A missing number reads -1, which never equals sentWaypoint, so it is
                    // ignored.
                    onWaypointReply(intent.getIntExtra("num", -1));
                    break;
            }
        }
    };

    /**
     * The joystick page and its reset dialog store the stick mode; the sticks follow it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener modeListener = (prefs, key) -> {
        if ("mode".equals(key)) {
            applyStickMode();
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each phone fix is sent at once as follow data; updates are requested only while
            // followMe is on.
            gpsProtocal.followGpsLat = location.getLatitude();
            gpsProtocal.followGpsLon = location.getLongitude();
            udpHelper.sendFollowData(gpsProtocal.getFollowData());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // RockerButton.onMeasure multiplies by scale, so it is set before the layout inflates
        scale = getResources().getDisplayMetrics().density;
        preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
        waypointHideMax = Integer.parseInt(preferences.getString("et_high", "60"));
        waypointTimeMax = Integer.parseInt(preferences.getString("et_time", "60"));
        surroundRadiusMax = Integer.parseInt(preferences.getString("et_radius", "60"));
        Point_sampling_accuracy = preferences.getInt("Point_sampling_accuracy", 0) + 5;
        isFastMode = preferences.getBoolean("speed", true);
        isCFMode = preferences.getBoolean("head", false);
        // Must be read before applyVideoRatio below sizes the video frame.
        AppData.is720P = preferences.getBoolean("720p/vga", true);
        setContentView(R.layout.activity_main);

        hnGlView = findViewById(R.id.hn_gl_view);
        flVideo = findViewById(R.id.fl_video);
        ivSticker = findViewById(R.id.iv_sticker);
        rockerLeft = findViewById(R.id.rocker_left);
        rockerRight = findViewById(R.id.rocker_right);
        // Applied once here; later stored changes reach the sticks through modeListener.
        applyStickMode();
        preferences.registerOnSharedPreferenceChangeListener(modeListener);
        tvTelemetry = findViewById(R.id.tv_telemetry);
        tvLink = findViewById(R.id.tv_link);
        llSetting = findViewById(R.id.ll_setting);
        mapView = findViewById(R.id.map_view);
        for (int id : new int[]{R.id.btn_photo, R.id.btn_record, R.id.btn_sticker, R.id.btn_music,
                R.id.btn_gesture, R.id.btn_map, R.id.btn_setting, R.id.btn_follow, R.id.btn_orbit,
                R.id.btn_waypoint, R.id.btn_go, R.id.btn_clear, R.id.tab_0, R.id.tab_1, R.id.tab_2,
                R.id.tab_3, R.id.btn_setting_close}) {
            findViewById(id).setOnClickListener(this);
        }
        // The pulse buttons share onClick, which sets their frame counters before the switch.
        for (int id : PULSE_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        applyVideoRatio();
        hnGlView.setOnVideoBeginToRenderListener(() -> isVideoShown = true);

        hnDevice = HnDevice.getInstance();
        hnDevice.setHnDeviceInterface(this);
        aiThread = new AiThread(this);
        udpHelper = UdpHelper.getInstance();
        udpHelper.initUdp(this, gpsProtocal);

        // The MapView needs every lifecycle call forwarded, as the other lifecycle methods here
        // do.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapClickListener(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"com.hunuo.response.one", "com.hunuo.response.two",
                "com.hunuo.response.remote.control", AiThread.MSG_AI_PHOTO, AiThread.MSG_AI_VIDEO,
                "com.ihunuo.720p/vga", "com.hunuo.map_standard", "com.hunuo.map_statellite",
                "com.hunuo.response.surround", "com.hunuo.response.waypoint"}) {
            filter.addAction(action);
        }
        registerReceiver(receiver, filter);
        // The receiver is registered first, so replies to the first control frames are not missed.
        handler.post(controlTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // chooseNum is below 0 when no sticker is chosen; the sticker screen may have changed it
        // while this one was paused.
        if (DaTouTieAdapter.chooseNum >= 0) {
            ivSticker.setImageResource(AppData.datoutieList[DaTouTieAdapter.chooseNum]);
            ivSticker.setVisibility(View.VISIBLE);
        } else {
            ivSticker.setVisibility(View.GONE);
        }
        // Each resume asks the device for its state again and restarts the video stopped in
        // onPause.
        askDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        hnGlView.stopPlay();
        // Flight control is closed while the screen is hidden; askDevice reopens it on resume.
        hnDevice.sendOpenFlightControl(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer stops first so no control frame goes out after udpHelper.stop() below.
        handler.removeCallbacks(controlTask);
        unregisterReceiver(receiver);
        preferences.unregisterOnSharedPreferenceChangeListener(modeListener);
        if (hnGlView.isRecording) {
            // Stops an open recording so the recorder and the music decoder are released.
            toggleRecording();
        }
        aiThread.stopRunning();
        locationManager.removeUpdates(locationListener);
        udpHelper.stop();
        hnDevice.setHnDeviceInterface(null);
        mapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (int i = 0; i < PULSE_BUTTONS.length; i++) {
            if (id == PULSE_BUTTONS[i]) {
                // A second tap restarts the count at 10 frames rather than adding to it.
                pulses[i] = PULSE_FRAMES;
            }
        }
        switch (id) {
            case R.id.btn_photo:
                takePhoto();
                break;
            case R.id.btn_record:
                toggleRecording();
                break;
            case R.id.btn_sticker:
                startActivity(new Intent(this, DaTouTieActivity.class));
                break;
            case R.id.btn_music:
                startActivity(new Intent(this, DouYingActivity.class));
                break;
            case R.id.btn_gesture:
                isGestureOn = !isGestureOn;
                if (isGestureOn) {
                    // Camera frames handed to the AI interface become aiThread.bitmap, which the
                    // thread classifies; removing the interface stops the feed.
                    aiThread.initClassifier();
                    hnGlView.setAiInterface(bitmap -> aiThread.bitmap = bitmap);
                    aiThread.start();
                } else {
                    hnGlView.setAiInterface(null);
                    aiThread.stopRunning();
                }
                mark(v, isGestureOn);
                break;
            case R.id.btn_map:
                mapView.setVisibility(mapView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btn_setting:
                llSetting.setVisibility(View.VISIBLE);
                showSettingPage(0);
                break;
            case R.id.tab_0:
            case R.id.tab_1:
            case R.id.tab_2:
            case R.id.tab_3:
                // Tabs 0 to 3 map to fragment positions 0 to 3.
                showSettingPage(id == R.id.tab_0 ? 0 : id == R.id.tab_1 ? 1 : id == R.id.tab_2 ? 2 : 3);
                break;
            case R.id.btn_setting_close:
                llSetting.setVisibility(View.GONE);
                sendBroadcast(new Intent("com.ihunuo.ll_setting_gone"));
                break;
            case R.id.btn_follow:
                toggleFollow();
                // Marked after toggleFollow, which turns followMe back to 0 when location
                // permission is missing.
                mark(v, gpsProtocal.followMe == 1);
                break;
            case R.id.btn_orbit:
                // A second tap cancels the orbit locally; a first tap sends the aircraft's present
                // position as the centre with the stored radius.
                if (gpsProtocal.circleFly == 1) {
                    gpsProtocal.circleFly = 0;
                    mark(v, false);
                    break;
                }
                gpsProtocal.circleGpsLat = gpsProtocal.airplaneLat;
                gpsProtocal.circleGpsLon = gpsProtocal.airplaneLon;
                gpsProtocal.circleRadius = surroundRadiusMax;
                udpHelper.sendSurroundData(gpsProtocal.getSurroundData());
                break;
            case R.id.btn_waypoint:
                isWaypointMode = !isWaypointMode;
                mark(v, isWaypointMode);
                break;
            case R.id.btn_go:
                if (!waypoints.isEmpty()) {
                    // pointFly is cleared until the whole route is acknowledged; only the first
                    // point is sent here, and onWaypointReply sends the rest.
                    gpsProtocal.pointFly = 0;
                    sendWaypoint(0);
                }
                break;
            case R.id.btn_clear:
                for (Marker marker : waypointMarkers) {
                    marker.remove();
                }
                waypointMarkers.clear();
                waypoints.clear();
                // Resetting sentWaypoint makes any late acknowledgement of the old route be
                // ignored.
                sentWaypoint = 0;
                gpsProtocal.pointFly = 0;
                break;
        }
    }

    private void mark(View v, boolean on) {
        // Two fixed ARGB colours mark a toggle button as on or off.
        v.setBackgroundColor(on ? 0xcc2e7d32 : 0xcc37474f);
    }

    /**
     * The throttle stick keeps its height when let go; the other one springs back to the middle.
     */
    private void applyStickMode() {
        // The stored value is true in mode 1, where the right stick carries the throttle.
        boolean isMode1 = preferences.getBoolean("mode", false);
        rockerRight.setThrottle(isMode1);
        rockerLeft.setThrottle(!isMode1);
    }

    private void showSettingPage(int pos) {
        // commitNow puts the fragment in place before this method returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_setting, FragmentFactory.createFragment(pos)).commitNow();
    }

    /**
     * Fills the control frame from the sticks, the stored choices and the one-shot flags. Mode 2
     * (the default) has throttle and yaw on the left; mode 1 swaps the hands.
     */
    private void fillControl() {
        boolean isMode1 = preferences.getBoolean("mode", false);
        // Read on every frame, so a mode change takes effect on the next frame.
        RockerButton throttleYaw = isMode1 ? rockerRight : rockerLeft;
        RockerButton pitchRoll = isMode1 ? rockerLeft : rockerRight;
        // a stick's full travel reads 256, which one byte can't hold
        gpsProtocal.throttle = Math.min(throttleYaw.getRealOffsetY(), 255);
        gpsProtocal.yaw = Math.min(throttleYaw.getRealOffsetX(), 255);
        gpsProtocal.pitch = Math.min(pitchRoll.getRealOffsetY(), 255);
        gpsProtocal.roll = Math.min(pitchRoll.getRealOffsetX(), 255);
        gpsProtocal.fastMode = isFastMode ? 1 : 0;
        gpsProtocal.cFMode = isCFMode ? 1 : 0;
        gpsProtocal.gpsMode = preferences.getBoolean("gps", true) ? 1 : 0;
        // Each flag is 1 for ten frames after its tap, then 0.
        gpsProtocal.lockUnlock = pulse(0);
        gpsProtocal.autoTakeoff = pulse(1);
        gpsProtocal.autoLand = pulse(2);
        gpsProtocal.goHome = pulse(3);
        gpsProtocal.stop = pulse(4);
        gpsProtocal.flipMode = pulse(5);
        int function = send_function_state;
        // A calibration request is sent for 10 frames: with send_function_state at 1, frames 1 to
        // 10 carry levelCor 1, and frame 11 clears both counters and sends 0.
        if (function != 0 && ++functionFrames > PULSE_FRAMES) {
            send_function_state = function = 0;
            functionFrames = 0;
        }
        gpsProtocal.levelCor = function == 1 ? 1 : 0;
        gpsProtocal.magCor = function == 2 ? 1 : 0;
        // A gimbal request sets both the horizontal and the vertical flag.
        gpsProtocal.pTZ_H = gpsProtocal.pTZ_V = function == 6 ? 1 : 0;
    }

    private int pulse(int i) {
        // Counts down once per frame: a counter of 10 gives 1 on ten frames and 0 on the eleventh.
        if (pulses[i] > 0) {
            pulses[i]--;
            return 1;
        }
        return 0;
    }

    private void showTelemetry() {
        GPSProtocal g = gpsProtocal;
        // Locale.US keeps the digits the same on any device locale; attitude angles are rounded to
        // whole numbers.
        tvTelemetry.setText(String.format(Locale.US, "电量:%d 卫星:%d 高度:%d 距离:%d 速度:%d 姿态:%.0f/%.0f/%.0f",
                g.batVal, g.gpsNum, g.altitude, g.distance, g.speed, g.attitudeRoll, g.attitudePitch, g.attitudeYaw));
    }

    private void showLink() {
        tvLink.setText((hnDevice.isConnect() ? "已连接" : "未连接") + (isVideoShown ? " 画面" : "")
                + " 帧:" + hnGlView.frameCount + (hnGlView.isRecording ? " 录像中" : ""));
    }

    /**
     * 16:9 for 720p, 4:3 for VGA, at the screen's height.
     */
    private void applyVideoRatio() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The shorter screen side is the height in either orientation; with 1080 it gives 1920
        // wide for 720p and 1440 for VGA.
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        ViewGroup.LayoutParams params = flVideo.getLayoutParams();
        params.height = height;
        params.width = AppData.is720P ? height * 16 / 9 : height * 4 / 3;
        flVideo.setLayoutParams(params);
    }

    private void takePhoto() {
        // The chosen sticker is decoded so the photo can include it; null when none is chosen.
        Bitmap sticker = DaTouTieAdapter.chooseNum >= 0
                ? BitmapFactory.decodeResource(getResources(), AppData.datoutieList[DaTouTieAdapter.chooseNum]) : null;
        // With a TF card present, the device also takes a photo on its card.
        if (hnDevice.isTfCard()) {
            hnDevice.sendTfCardTakePhoto();
        }
        if (!hnGlView.takePhoto(true, sticker)) {
            toast("拍照失败");
        }
    }

    /**
     * Starts or stops recording; the track picked on the music screen plays and goes into the
     * recording.
     */
    private void toggleRecording() {
        if (hnGlView.isRecording) {
            // The recording state is kept in hnGlView.isRecording, set here after each start and
            // stop.
            hnGlView.stopRecording();
            hnGlView.releaseDecodeAudioAAC();
            hnGlView.isRecording = false;
        } else {
            // Set before startRecording so the recording knows whether music goes with it.
            hnGlView.isVoice = DouYingActivity.chosenTrack >= 0;
            // On failure the method returns before telling the TF card or marking the button.
            if (hnGlView.isForbidRecording || !hnGlView.startRecording()) {
                toast("录像失败");
                return;
            }
            hnGlView.isRecording = true;
            if (hnGlView.isVoice) {
                String path = AppData.Path_H264_Save + "recordMusic.aac";
                // The chosen raw track is copied to a file because decodePlayAudioAAC takes a
                // path; an I/O error is only printed and the started recording goes on without
                // music.
                try (InputStream in = getResources().openRawResource(DouYingActivity.musicRaw[DouYingActivity.chosenTrack])) {
                    byte[] music = new byte[in.available()];
                    new DataInputStream(in).readFully(music);
                    UIUtils.deleteFile(path);
                    UIUtils.write(path, music, 0, music.length);
                    hnGlView.decodePlayAudioAAC(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (hnDevice.isTfCard()) {
            // The TF card is told the new state, started or stopped.
            hnDevice.sendTfCardStartRecording(hnGlView.isRecording);
        }
        mark(findViewById(R.id.btn_record), hnGlView.isRecording);
    }

    private void toggleFollow() {
        // Flips followMe between 0 and 1.
        gpsProtocal.followMe = 1 - gpsProtocal.followMe;
        if (gpsProtocal.followMe == 0) {
            locationManager.removeUpdates(locationListener);
            return;
        }
        try {
            // Updates come from GPS at most once a second with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException e) {
            // Without location permission the flag goes back to 0, so the button shows off.
            gpsProtocal.followMe = 0;
            toast("没有定位权限");
        }
    }

    private void movePlane() {
        LatLng position = new LatLng(gpsProtocal.airplaneLat, gpsProtocal.airplaneLon);
        // The aircraft marker is created on the first position and moved afterwards.
        if (planeMarker == null) {
            planeMarker = aMap.addMarker(new MarkerOptions().position(position).title("飞机"));
        } else {
            planeMarker.setPosition(position);
        }
        if (preferences.getBoolean("center", false)) {
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(position));
        }
    }

    /**
     * In waypoint mode a tap on the map adds a point, unless it is nearer than
     * Point_sampling_accuracy metres to the last one.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (!isWaypointMode) {
            return;
        }
        if (!waypoints.isEmpty()) {
            Waypoint last = waypoints.get(waypoints.size() - 1);
            float[] distance = new float[1];
            Location.distanceBetween(last.pointGpsLat, last.pointGpsLon, latLng.latitude, latLng.longitude, distance);
            // With the default 5 m, a tap 3 m from the previous point is ignored.
            if (distance[0] < Point_sampling_accuracy) {
                return;
            }
        }
        Waypoint waypoint = new Waypoint();
        // Points are numbered from 1; after a clear the numbers start at 1 again.
        waypoint.pointNum = waypoints.size() + 1;
        waypoint.pointGpsLat = latLng.latitude;
        waypoint.pointGpsLon = latLng.longitude;
        // Altitude and hold time come from the settings at the moment of the tap; later changes
        // leave existing points as they are.
        waypoint.pointAltitude = waypointHideMax;
        waypoint.pointTime = waypointTimeMax;
        Marker marker = aMap.addMarker(new MarkerOptions().position(latLng).title("" + waypoint.pointNum));
        waypoint.markerId = marker.getId();
        waypointMarkers.add(marker);
        waypoints.add(waypoint);
    }

    private void sendWaypoint(int index) {
        // Stores the 1-based number of the point just sent, matching the reply's num.
        sentWaypoint = index + 1;
        udpHelper.sendWaypointData(gpsProtocal.getWaypointData(waypoints.get(index)));
    }

    /**
     * Each acknowledgement of the last sent number sends the next point; after the last one the
     * aircraft flies the route.
     */
    private void onWaypointReply(int num) {
        // With three points: go sends #1; reply 1 sends #2; reply 2 sends #3; reply 3 equals the
        // route's size, so the upload ends and pointFly becomes 1. A repeated or stale number is
        // ignored.
        if (sentWaypoint == 0 || num != sentWaypoint) {
            return;
        }
        if (sentWaypoint < waypoints.size()) {
            sendWaypoint(sentWaypoint);
        } else {
            sentWaypoint = 0;
            gpsProtocal.pointFly = 1;
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sdCardFormatError() {
        // Device callbacks touch views, so they are posted to the main thread.
        runOnUiThread(() -> toast("TF卡格式化失败"));
    }

    @Override
    public void sdCardIsFull() {
        runOnUiThread(() -> toast("TF卡已满"));
    }

    @Override
    public void remoteControlTakePhoto() {
        runOnUiThread(this::takePhoto);
    }

    @Override
    public void remoteControlRecording() {
        runOnUiThread(this::toggleRecording);
    }

    @Override
    public void wifiOccupy() {
        runOnUiThread(() -> toast("图传已被其他设备占用"));
    }

    @Override
    public void deviceTypeCallBack() {
        // The device has identified itself, so the state requests are sent again now that it can
        // answer.
        askDevice();
    }

    /**
     * Asks the device for its state, flight control and the video: on resume, and when the device has said
     * what it is (the link may come up after this screen).
     */
    private void askDevice() {
        hnDevice.sendGetSdCardState();
        hnDevice.sendGetSizeMode();
        hnDevice.sendSynchronizationTime();
        hnDevice.sendOpenFlightControl(true);
        hnGlView.startPlay();
    }
}
