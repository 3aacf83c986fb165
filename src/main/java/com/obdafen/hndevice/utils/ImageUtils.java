/*
 * Saves bitmaps as JPEG files, overlays one bitmap on another, and registers files with the media
 * scanner through a broadcast. saveBitmapToSystemAlbum and copyFile both end by calling
 * scanIntoMediaStore, which asks the scanner to index the written file.
 */
package com.obdafen.hndevice.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Bitmap ==> File
     */
    public static boolean bitmapToFile(Bitmap bitmap, String fileName, String dirPath) {
        boolean saved = false;
        File mediaStorageDir = new File(dirPath);
        //如果目录不存在则创建一个目录
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        File mediaFile = new File(mediaStorageDir, fileName);
        if (mediaFile.exists()) {
            mediaFile.delete();
        }
        try {
            mediaFile.createNewFile();

            try (FileOutputStream fileOutputStream = new FileOutputStream(mediaFile)) {
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * 存储照片到系统相册
     */
    public static void saveBitmapToSystemAlbum(Bitmap bitmap, String fileName, Context context) {
        // The folder is DCIM/Camera/ under the external storage root, and the scan targets that
        // folder plus fileName; the scan request is sent whatever bitmapToFile returns.
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/";
        bitmapToFile(bitmap, fileName, savePath);

        //扫描图片到媒体库
        File mediaFile = new File(savePath + fileName);
        scanIntoMediaStore(context, mediaFile);
    }

    /**
     * 通知系统更新相册
     */
    public static void scanIntoMediaStore(Context context, File imageFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * 将 backImage 缩放绘制到 foreImage 的副本上并返回该副本
     */
    public static Bitmap mergeBitmap(Bitmap foreImage, Bitmap backImage) {
        // Null or recycled input on either side yields null instead of drawing.
        if (foreImage == null || foreImage.isRecycled() || backImage == null || backImage.isRecycled()) {
            return null;
        }

        Bitmap resultBitmap = foreImage.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(resultBitmap);
        Rect baseRect = new Rect(0, 0, foreImage.getWidth(), foreImage.getHeight());
        // The whole backImage is stretched to the foreImage size and drawn on top, e.g. a 100x50
        // back over a 200x200 fore covers all 200x200 pixels, and only its transparent pixels
        // leave the fore image visible.
        canvas.drawBitmap(backImage, new Rect(0, 0, backImage.getWidth(), backImage.getHeight()), baseRect, null);

        return resultBitmap;
    }

    /**
     * Copies oldPath to newPath in 1444-byte chunks, printing the running byte total, then
     * requests a media scan of the copy; a missing source does nothing, and any exception is
     * printed rather than thrown.
     */
    public static void copyFile(String oldPath, String newPath, Context context) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }

                //扫描图片到媒体库
                File mediaFile = new File(newPath);
                scanIntoMediaStore(context, mediaFile);
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }
}
