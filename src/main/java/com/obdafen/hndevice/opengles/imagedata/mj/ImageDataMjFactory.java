/*
 * Rebuilds MJ frames from packets that share a 9-byte header. A packet whose count byte is 1 goes
 * straight to the listener. Other packets collect in ImageDataItemMj entries keyed by frame id,
 * and each complete set is sorted by index and joined into one shared buffer. Unlike the H264
 * factory, it does no series tracking and no loss reporting.
 */
package com.obdafen.hndevice.opengles.imagedata.mj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageDataMjFactory {

    private ImageDataItemMjInterface imageDataItemMjInterface;
    private List<ImageDataItemMj> imageDataItemMjList = new ArrayList<>();
    /**
     * Reused for every frame: a rebuilt frame over 500000 bytes is dropped, and a listener must
     * finish with the data before the next addData call.
     */
    private byte[] prepareData = new byte[500000];

    // Packet header: [2] frame id, [3] packet index, [4] packet count; payload starts at 9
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
            if (imageDataItemMjInterface != null) {
                imageDataItemMjInterface.imageDataCallback(prepareData, bytes.length - 9);
            }
            return;
        }
        boolean isNew = true;
        boolean isComplete = false;
        int position = -1;
        for (int i = 0; i < imageDataItemMjList.size(); i++) {
            ImageDataItemMj imageDataItemMj = imageDataItemMjList.get(i);
            // The mask maps the signed byte to 0-255, so that it matches the unsigned id stored by
            // the constructor.
            if ((bytes[2] & 0xff) == imageDataItemMj.getFrameId()) {
                position = i;
                isNew = false;
                isComplete = imageDataItemMj.addBytes(bytes);
                break;
            }
        }
        // isComplete is only true when a matching entry was found, so position is a valid index
        // here.
        if (isComplete) {
            List<byte[]> dataList = imageDataItemMjList.get(position).getDataList();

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
            if (fits && imageDataItemMjInterface != null) {
                imageDataItemMjInterface.imageDataCallback(prepareData, length);
            }
            // The entry is removed whether or not the frame was delivered.
            imageDataItemMjList.remove(position);
        }
        // A frame's first packet is stored only here, and the entry counts it toward the total.
        if (isNew) {
            ImageDataItemMj imageDataItemMj = new ImageDataItemMj(bytes[2] & 0xff, bytes[4] & 0xff, bytes);
            imageDataItemMjList.add(imageDataItemMj);
        }
        // Expired entries are swept only when a packet arrives, so stale frames stay in the list
        // until the next addData call.
        Iterator<ImageDataItemMj> iterator = imageDataItemMjList.iterator();
        while (iterator.hasNext()) {
            ImageDataItemMj imageDataItemMj = iterator.next();
            if (imageDataItemMj.isDestroy()) {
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

    public void setImageDataItemMjInterface(ImageDataItemMjInterface imageDataItemMjInterface) {
        this.imageDataItemMjInterface = imageDataItemMjInterface;
    }
}
