package com.darelove.gestureguess;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * What both models share: the model file memory-mapped from the assets (stored uncompressed),
 * and a picture turned into the model's float input.
 */
class ModelLoader {

    static MappedByteBuffer loadModelFile(AssetManager assets, String modelFilename) throws IOException {
        try (AssetFileDescriptor fileDescriptor = assets.openFd(modelFilename);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, fileDescriptor.getStartOffset(),
                    fileDescriptor.getDeclaredLength());
        }
    }

    /**
     * [1][height][width][channels], each value 0..1; one channel is the grey level.
     */
    static float[][][][] toInput(Bitmap bitmap, int size, int channels) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        float[][][][] input = new float[1][size][size][channels];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int pixel = scaled.getPixel(x, y);
                float r = ((pixel >> 16) & 0xff) / 255f;
                float g = ((pixel >> 8) & 0xff) / 255f;
                float b = (pixel & 0xff) / 255f;
                if (channels == 1) {
                    input[0][y][x][0] = (r + g + b) / 3f;
                } else {
                    input[0][y][x][0] = r;
                    input[0][y][x][1] = g;
                    input[0][y][x][2] = b;
                }
            }
        }
        return input;
    }
}
