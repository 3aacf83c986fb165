/*
 * Rebuilds frames from packets that share a 9-byte header. A packet whose count byte is 1 is
 * copied straight into a shared buffer. Other packets are grouped by frame id in ImageDataItemH264
 * entries. When an entry holds as many packets as its count, the packets are sorted by index and
 * their payloads are joined into that buffer. onImageDataCallback passes the buffer and its length
 * to the listener and checks the series byte against the last frame delivered, reporting a gap.
 * The buffer is reused for every frame, so a listener must finish with it before the next addData
 * call.
 */
package com.obdafen.hndevice.opengles.imagedata.h264;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageDataH264Factory {

    private static final String TAG = "CCC-ImageDataH264Factor";
    private ImageDataItemH264Interface imageDataItemH264Interface;
    private final List<ImageDataItemH264> imageDataItemH264s = new ArrayList<>();
    /**
     * Caps a rebuilt frame at 500000 payload bytes; larger frames are dropped rather than cut
     * short.
     */
    private final byte[] prepareData = new byte[500000];
    /**
     * -1 means no frame has been delivered yet, so the first frame can never report packet loss.
     */
    private int previousDataSeries = -1;

    // Packet header: [1] data series, [2] frame id, [3] packet index, [4] packet count; payload starts at 9
    public void addData(byte[] bytes) {
        if (bytes == null || bytes.length < 9) {
            return;
        }
        // single-packet frame, deliver directly
        if (bytes[4] == 0x01) {
            if (bytes.length - 9 > prepareData.length) {
                return;
            }
            System.arraycopy(bytes, 9, prepareData, 0, bytes.length - 9);
            onImageDataCallback(prepareData, bytes.length - 9, bytes[1] & 0xff);
            return;
        }
        boolean isNew = true;
        boolean isComplete = false;
        int position = -1;
        for (int i = 0; i < imageDataItemH264s.size(); i++) {
            ImageDataItemH264 imageDataItemH264 = imageDataItemH264s.get(i);
            // The mask maps the signed byte to 0-255, so that it matches the unsigned id stored by
            // the constructor.
            if ((bytes[2] & 0xff) == imageDataItemH264.getFrameId()) {
                position = i;
                isNew = false;
                // The packet that created the entry counts too, so a frame with count 3 completes
                // on the second addBytes call.
                isComplete = imageDataItemH264.addBytes(bytes);
                break;
            }
        }
        // isComplete is only true when a matching entry was found, so position is a valid index
        // here.
        if (isComplete) {
            List<byte[]> dataList = imageDataItemH264s.get(position).getDataList();

            sort(dataList);

            int length = 0;
            boolean fits = true;
            for (byte[] bs : dataList) {
                if (bs.length - 9 > prepareData.length - length) {
                    fits = false;
                    break;
                }
                System.arraycopy(bs, 9, prepareData, length, bs.length - 9);
                length = length + bs.length - 9;
            }
            if (fits) {
                int dataSeries = (dataList.get(0)[1] & 0xff);
                onImageDataCallback(prepareData, length, dataSeries);
            }
            // The entry is removed even when the frame did not fit and was dropped.
            imageDataItemH264s.remove(position);
        }
        // A frame's first packet is stored only here; with a count of 3 it waits for two more
        // packets with the same id.
        if (isNew) {
            ImageDataItemH264 imageDataItemH264 = new ImageDataItemH264(bytes[2] & 0xff, bytes[4] & 0xff, bytes);
            imageDataItemH264s.add(imageDataItemH264);
        }
        // Expired entries are swept only when a packet arrives, so incomplete frames stay in the
        // list until the next addData call.
        Iterator<ImageDataItemH264> iterator = imageDataItemH264s.iterator();
        while (iterator.hasNext()) {
            ImageDataItemH264 imageDataItemH264 = iterator.next();
            if (imageDataItemH264.isDestroy()) {
                iterator.remove();
            }
        }
    }

    // bubble sort by packet index
    private void sort(List<byte[]> dataList) {
        int size = dataList.size();
        for (int i = 0; i < size - 1; i++) {
            for (int j = 0; j < size - 1 - i; j++) {
                if ((dataList.get(j)[3] & 0xff) > (dataList.get(j + 1)[3] & 0xff)) {
                    byte[] temp = dataList.get(j + 1);
                    dataList.set(j + 1, dataList.get(j));
                    dataList.set(j, temp);
                }
            }
        }
    }

    public void setImageDataItemH264Interface(ImageDataItemH264Interface imageDataItemH264Interface) {
        this.imageDataItemH264Interface = imageDataItemH264Interface;
    }

    private void onImageDataCallback(byte[] data, int length, int dataSeries) {
        Log.d(TAG, "previousDataSeries: " + previousDataSeries + "      dataSeries: " + dataSeries);
        // Because & binds looser than -, the gap is taken modulo 256. From 250 to 5 it is 11,
        // which counts as loss. From 250 to 3 it is 9, which does not. A repeated series gives 0.
        if (previousDataSeries != -1 && (dataSeries - previousDataSeries & 0xff) > 10) {
            if (imageDataItemH264Interface != null) {
                Log.d(TAG, "------------------previousDataSeries: " + previousDataSeries + "      dataSeries: " + dataSeries);
                imageDataItemH264Interface.onPacketLossListener();
            }
        }
        // Updated even when no listener is set.
        previousDataSeries = dataSeries;
        if (imageDataItemH264Interface != null) {
            imageDataItemH264Interface.imageDataCallback(data, length);
        }
    }
}
