/*
 * Keeps one shared controller for a networked camera device that speaks a small binary command
 * protocol over TCP and opens a separate UDP channel on request. Outgoing commands are mostly
 * four-byte frames (command, value, -64, trailer byte) handed straight to HnTcp. Incoming bytes
 * arrive through a callback, are split into four-byte packets and decoded into status fields or
 * forwarded to a registered HnDeviceInterface. initTcp must run before onDestroy, because it
 * creates the two one-second timers. One timer sends heartbeats; the other counts seconds since
 * the last heartbeat reply and rebuilds the TCP connection when that count reaches 15.
 */
package com.obdafen.hndevice;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.obdafen.hndevice.socket.HnRtUdp;
import com.obdafen.hndevice.socket.HnTcp;
import com.obdafen.hndevice.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HnDevice {

    private static final String TAG = "";

    /**
     * Created eagerly when the class loads; getInstance always returns this one object, so every
     * caller shares the same status fields.
     */
    private static final HnDevice hnDevice = new HnDevice();

    private final boolean isUseNoStickerPackage = false;

    private final HnTcp hnTcp;
    private final HnRtUdp hnRtUdp;

    private Timer hnTcpSendHeartbeatTimer;
    private Timer hnTcpCheckHeartbeatTimer;
    /**
     * Seconds counted by the check timer since the last heartbeat reply (command 0x0e); written
     * both from the timer thread and from the TCP receive path.
     */
    private int hnTcpOfflineTime;

    private List<Byte> list = new ArrayList<>();

    /**
     * The status fields from here down to videoSizeMode are set only by parsingData as device
     * reports arrive; onDestroy resets only deviceType.
     */
    private DeviceTypeEnum deviceType = DeviceTypeEnum.DEFAULT;

    private boolean isTfCard;
    private boolean isFlip;
    private boolean isWifiOccupy;
    private boolean isDualCameraLens;
    private InterpolationEnum sizeMode = InterpolationEnum.DEFAULT;
    private InterpolationEnum photoSizeMode = InterpolationEnum.P720;
    private InterpolationEnum videoSizeMode = InterpolationEnum.DEFAULT;

    /**
     * May be null; every callback site checks it, so events arriving with no listener still update
     * the fields but notify nobody.
     */
    private HnDeviceInterface hnDeviceInterface;

    //方便调试信息
    private TextView tv_test;

    public static HnDevice getInstance() {
        return hnDevice;
    }

    private HnDevice() {
        hnTcp = HnTcp.getInstance();
        hnRtUdp = HnRtUdp.getInstance();
    }

    public void initTcp() {
        // The receive callback is registered before init() so data HnTcp delivers once it is up
        // already reaches receiveTcpData.
        hnTcp.setHnTcpReceiveInterface((bytes, len) -> receiveTcpData(bytes, len));
        hnTcp.init();

        // The first heartbeat goes out immediately and then one every 1000 ms, on the Timer's own
        // background thread.
        hnTcpSendHeartbeatTimer = new Timer();
        hnTcpSendHeartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 0, 1000);


        // Watchdog: each tick without a reply raises the counter by one. Example: after a reset
        // with no 0x0e reply, fifteen ticks raise it from 0 to 15 and the sixteenth resets it and
        // rebuilds the connection, about 16 seconds of silence.
        hnTcpCheckHeartbeatTimer = new Timer();
        hnTcpCheckHeartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "hnTcpOfflineTime: " + hnTcpOfflineTime);
                if (tv_test != null) {
                    // The timer thread must not touch the view directly, so the text update is
                    // posted to the view's UI thread.
                    tv_test.post(() -> tv_test.setText("hnTcpOfflineTime: " + hnTcpOfflineTime));
                }
                if (hnTcpOfflineTime >= 15) {
                    hnTcpOfflineTime = 0;

                    // Releasing before init() drops the old connection's resources before a fresh
                    // one is opened.
                    hnTcp.releaseResource();
                    hnTcp.init();
                } else {
                    hnTcpOfflineTime += 1;
                }
            }
        }, 0, 1000);
    }

    /**
     * 处理接收的TCP数据的
     */
    private void receiveTcpData(byte[] bytes, int len) {
        // Buffers of four bytes or fewer, and any starting with 0x14, go to parsingData whole;
        // anything longer is treated as back-to-back four-byte packets.
        if (len <= 4 || bytes[0] == (byte) 0x14) {
            parsingData(bytes);
        } else {
            // 多个4字节数据包连在一起，逐个解析
            int time = len / 4;
            // time = len / 4 rounds down, so a trailing partial packet is not parsed. Example: len
            // 10 gives two packets from bytes 0 to 7, and bytes 8 and 9 are ignored.
            for (int i = 0; i < time; i++) {
                byte[] data = new byte[4];
                data[0] = bytes[i * 4 + 0];
                data[1] = bytes[i * 4 + 1];
                data[2] = bytes[i * 4 + 2];
                data[3] = bytes[i * 4 + 3];

                parsingData(data);
            }
        }

    }

    /**
     * 解析数据包
     */
    private void parsingData(byte[] bytes) {
        // Only the command and value bytes are read, both masked with 0xff so values above 127
        // compare as unsigned (byte -76 becomes 180). Commands not listed in the switch are
        // ignored.
        int cmd = bytes[0] & 0xff;
        int val = bytes[1] & 0xff;
        switch (cmd) {
            case 0x06:
                //查询内存卡
                isTfCard = val == 0x01;

                break;
            // Only a value of exactly 180 counts as flipped; any other value, including 1, clears
            // isFlip.
            case 0x0b:
                //图像翻转
                isFlip = val == 180;
                break;
            // Values 1 to 4 map to P480, P720, P1080 and P4K, anything else to DEFAULT; cases 0x21
            // and 0x31 use the same table for the photo and video resolutions.
            case 0x0d:
                switch (val) {
                    case 0x01:
                        sizeMode = InterpolationEnum.P480;
                        break;
                    case 0x02:
                        sizeMode = InterpolationEnum.P720;
                        break;
                    case 0x03:
                        sizeMode = InterpolationEnum.P1080;
                        break;
                    case 0x04:
                        sizeMode = InterpolationEnum.P4K;
                        break;
                    default:
                        sizeMode = InterpolationEnum.DEFAULT;
                        break;
                }
                break;
            // Any heartbeat reply restarts the watchdog count, which is what keeps the check timer
            // from rebuilding the connection.
            case 0x0e:
                //心跳回复
                hnTcpOfflineTime = 0;
                break;
            // wifiOccupy() fires only when the value is 1; a value of 0 just clears the flag
            // without a callback.
            case 0x10:
                isWifiOccupy = val == 0x01;
                if (isWifiOccupy && hnDeviceInterface != null) {
                    hnDeviceInterface.wifiOccupy();
                }
                break;
            case 0x16:
                //SD卡格式化失败
                if (hnDeviceInterface != null) {
                    hnDeviceInterface.sdCardFormatError();
                }
                break;
            case 0x17:
                //SD卡容量满了
                if (hnDeviceInterface != null) {
                    hnDeviceInterface.sdCardIsFull();
                }
                break;
            case 0x18:
                //遥控器拍照
                if (hnDeviceInterface != null) {
                    hnDeviceInterface.remoteControlTakePhoto();
                }
                break;
            case 0x19:
                //遥控器录像
                if (hnDeviceInterface != null) {
                    hnDeviceInterface.remoteControlRecording();
                }
                break;
            case 0x21:
                //设置拍照分辨率
                switch (val) {
                    case 0x01:
                        photoSizeMode = InterpolationEnum.P480;
                        break;
                    case 0x02:
                        photoSizeMode = InterpolationEnum.P720;
                        break;
                    case 0x03:
                        photoSizeMode = InterpolationEnum.P1080;
                        break;
                    case 0x04:
                        photoSizeMode = InterpolationEnum.P4K;
                        break;
                    default:
                        photoSizeMode = InterpolationEnum.DEFAULT;
                        break;
                }
                break;
            case 0x28:
                //双摄像头切换
                isDualCameraLens = val == 0x01;
                break;
            case 0x31:
                //设置录像分辨率
                switch (val) {
                    case 0x01:
                        videoSizeMode = InterpolationEnum.P480;
                        break;
                    case 0x02:
                        videoSizeMode = InterpolationEnum.P720;
                        break;
                    case 0x03:
                        videoSizeMode = InterpolationEnum.P1080;
                        break;
                    case 0x04:
                        videoSizeMode = InterpolationEnum.P4K;
                        break;
                    default:
                        videoSizeMode = InterpolationEnum.DEFAULT;
                        break;
                }
                break;
            // deviceType is set before deviceTypeCallBack() so the listener can read the new value
            // through getDeviceType(); the callback fires on every 0x32 report, even when the type
            // did not change.
            case 0x32:
                //获取设备类型
                if (val == 1) {
                    deviceType = DeviceTypeEnum.M_JPEG;
                } else if (val == 2) {
                    deviceType = DeviceTypeEnum.H264;
                } else {
                    deviceType = DeviceTypeEnum.DEFAULT;
                }

                if (hnDeviceInterface != null) {
                    hnDeviceInterface.deviceTypeCallBack();
                }
                break;
        }

    }

    /**
     * Passes the Context to the shared HnRtUdp; it does not touch the TCP link or its timers.
     */
    public void initRtUdp(Context context) {
        hnRtUdp.init(context);
    }


    /**
     * TCP首次连接发送的数据
     */
    public void sendTcpFirstConnect() {
        // Sends the open-connect frame, waits 100 ms on the calling thread, then queries whether
        // Wi-Fi occupies the TF card; an interrupt during the wait is printed and the query is
        // still sent.
        Log.d(TAG, "sendTcpFirstConnect: ");
        sendOpenConnect();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendGetOccupy();
    }

    /**
     * 初始化TCP连接
     */
    public void sendOpenConnect() {
        byte[] bytes = new byte[]{0x01, 0, -64, 0x10};
        sendEncapsulateData(bytes);
    }

    /**
     * 关闭TCP连接
     */
    private void sendCloseConnect() {
        byte[] bytes = new byte[]{0x02, 0, -64, 0x20};
        sendEncapsulateData(bytes);
    }

    public void sendStartPlay() {
        byte[] bytes = new byte[]{0x03, 0, -64, 0x30};
        sendEncapsulateData(bytes);
    }

    public void sendStopPlay() {
        byte[] bytes = new byte[]{0x04, 0, -64, 0x40};
        sendEncapsulateData(bytes);
    }

    /**
     * 发送校准时间
     */
    public void sendSynchronizationTime() {
        // Unlike the other commands, this sends variable-length text, "TIME " followed by the
        // local time as yyyy-MM-dd HH:mm:ss, encoded with the platform default charset rather than
        // framed into four bytes.
        byte[] s = ("TIME " + DateUtils.getCurDate("yyyy-MM-dd HH:mm:ss")).getBytes();
        sendEncapsulateData(s);
    }

    /**
     * 发送查询TF卡
     */
    public void sendGetSdCardState() {
        byte[] bytes = new byte[]{0x06, 0, -64, 0x60};
        sendEncapsulateData(bytes);
    }

    /**
     * TF卡状态发送查询是否被Wifi占用
     */
    public void sendGetOccupy() {
        byte[] bytes = new byte[]{0x10, 0, -64, 0x01};
        sendEncapsulateData(bytes);
    }

    /**
     * 发送查询分辨率模式
     */
    public void sendGetSizeMode() {
        byte[] bytes = new byte[]{0x0d, 0, -64, (byte) 0xd0};
        sendEncapsulateData(bytes);
    }


    /**
     * 发送开启飞控
     */
    public void sendOpenFlightControl(boolean isOn) {
        // The value byte is 1 to switch on and 0 to switch off; bytes 2 and 3 are the fixed -64
        // and -79 used for this command.
        byte[] bytes = new byte[4];
        bytes[0] = 27;

        if (isOn) {
            bytes[1] = 1;
        } else {
            bytes[1] = 0;
        }
        bytes[2] = -64;
        bytes[3] = -79;
        sendEncapsulateData(bytes);
    }


    /**
     * 发送心跳
     */
    private void sendHeartbeat() {
        byte[] bytes = new byte[]{0x0e, 0, -64, (byte) 0xe0};
        sendEncapsulateData(bytes);
    }

    /**
     * 翻转显示图像
     */
    public void sendImageFlip() {
        // Requests the opposite of the last reported flip: it sends 1 if the device reported 180,
        // otherwise -76, which is 180 as an unsigned byte. isFlip itself changes only when the
        // device reports back with 0x0b.
        byte[] bytes = new byte[4];
        bytes[0] = 11;

        if (isFlip) {
            bytes[1] = 1;
        } else {
            bytes[1] = -76;
        }
        bytes[2] = -64;
        bytes[3] = -80;
        sendEncapsulateData(bytes);
    }

    /**
     * 切换双镜头
     */
    public void sendChangeCameraLens() {
        // Asks for the lens state opposite to the last 0x28 report: value 0 when isDualCameraLens
        // is true, 1 when false.
        byte[] bytes = new byte[]{0x28, (byte) (isDualCameraLens ? 0 : 1), -64, (byte) 0x82};
        sendEncapsulateData(bytes);
    }

    /**
     * 发送TF卡拍照
     */
    public void sendTfCardTakePhoto() {
        byte[] bytes = new byte[]{0x07, 1, -64, 0x70};
        sendEncapsulateData(bytes);
    }

    /**
     * TF卡开始录像
     */
    public void sendTfCardStartRecording(boolean isOn) {
        // The value byte is 1 to start recording and 0 to stop it.
        byte[] bytes = new byte[4];
        bytes[0] = 8;

        if (isOn) {
            bytes[1] = 1;  //开1     关 0
        } else {
            bytes[1] = 0;
        }
        bytes[2] = -64;
        bytes[3] = -128;
        sendEncapsulateData(bytes);
    }

    /**
     * 发送数据
     */
    private void sendEncapsulateData(byte[] bytes) {
        // Every command passes through here unchanged; no header or checksum is added before HnTcp
        // sends it.
        hnTcp.sendMessage(bytes);
    }


    /**
     * XOR of all bytes; an empty array gives 0. Example: {0x01, 0x02, 0x04} gives 0x07.
     */
    private byte getCheckSum(byte[] by) {
        byte checksum = 0x00;
        for (byte b : by) {
            checksum ^= b;
        }
        return checksum;
    }


    public void setHnDeviceInterface(HnDeviceInterface hnDeviceInterface) {
        this.hnDeviceInterface = hnDeviceInterface;
    }

    public DeviceTypeEnum getDeviceType() {
        return deviceType;
    }

    public boolean isTfCard() {
        return isTfCard;
    }

    public boolean isWifiOccupy() {
        return isWifiOccupy;
    }

    public boolean isDualCameraLens() {
        return isDualCameraLens;
    }

    public InterpolationEnum getSizeMode() {
        return sizeMode;
    }

    public InterpolationEnum getPhotoSizeMode() {
        return photoSizeMode;
    }

    public InterpolationEnum getVideoSizeMode() {
        return videoSizeMode;
    }

    /**
     * Reports HnTcp's own connection flag, not whether heartbeat replies are arriving.
     */
    public boolean isConnect() {
        return hnTcp.isConnect();
    }

    public HnTcp getHnTcp() {
        return hnTcp;
    }

    public void setTv_test(TextView tv_test) {
        this.tv_test = tv_test;
    }

    /**
     * 退出时释放资源
     */
    public void onDestroy() {
        // The timers are created by initTcp, so it must have run first or these calls throw
        // NullPointerException. Cancelling them first stops the watchdog from reopening the link
        // during shutdown.
        hnTcpSendHeartbeatTimer.cancel();
        hnTcpCheckHeartbeatTimer.cancel();
        hnTcpOfflineTime = 0;

        deviceType = DeviceTypeEnum.DEFAULT;
        hnDeviceInterface = null;

        hnRtUdp.releaseResource();

        // The close frame is sent before hnTcp releases its resources, while the link can still
        // carry it.
        sendCloseConnect();

        hnTcp.releaseResource();

    }
}
