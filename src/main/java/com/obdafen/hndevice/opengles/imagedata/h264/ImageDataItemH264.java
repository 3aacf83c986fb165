/*
 * Collects the packets of one frame id and reports when the stored count reaches the expected
 * total. It also flags itself expired two seconds after creation, through a timer shared by all
 * entries; the factory reads that flag and discards the entry.
 */
package com.obdafen.hndevice.opengles.imagedata.h264;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageDataItemH264 {
    private int frameId;
    private int packId;
    private byte[] data;
    private int packSum;
    private int dataLength;

    private List<byte[]> dataList = new ArrayList<>();
    /**
     * volatile because the timer thread writes it while the thread calling addData reads it.
     */
    private volatile boolean isDestroy = false;
    /**
     * One timer thread marks every item, so no thread is left behind per frame.
     */
    private static final Timer timer = new Timer(true);

    public ImageDataItemH264(int frameId, int packSum, byte[] data) {
        this.frameId = frameId;
        this.packSum = packSum;
        this.dataList.add(data);

        // mark as expired after 2 seconds
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                isDestroy = true;
            }
        };
        timer.schedule(timerTask, 2000);


    }

    public boolean addBytes(byte[] bytes) {
        this.dataList.add(bytes);
        // Only the list size is checked, so a repeated packet also counts toward packSum.
        if (dataList.size() == packSum) {
            return true;
        }
        return false;
    }

    public int getFrameId() {
        return frameId;
    }

    public List<byte[]> getDataList() {
        return dataList;
    }

    public boolean isDestroy() {
        return isDestroy;
    }
}
