/*
 * Runs hand-gesture recognition on a background loop and turns confident gestures into broadcasts.
 * initClassifier must be called first to load the hand detector and the gesture classifier from
 * the activity's assets. start then spawns a thread that, every 2.5 seconds while mIsStart holds,
 * takes the public bitmap, scales it to 300x300, crops the first detected hand, shrinks that crop
 * to 28x28 and classifies it. The top result is checked on the UI thread, where a confident
 * Victory sends MSG_AI_PHOTO and a confident ThumbUp sends MSG_AI_VIDEO. stopRunning clears the
 * flag so the loop ends after its current pass.
 */
package com.obdafen.hndevice.ai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.darelove.gestureguess.Classifier;
import com.darelove.gestureguess.HandDetectionAPIModel;
import com.darelove.gestureguess.TFLGestureClassifier;

import java.io.IOException;
import java.util.List;

public class AiThread {
    private final Activity activity;
    /**
     * Frame to analyse, assigned from outside. Each pass passes it to scaleBitmap, which recycles
     * it, so the isRecycled check skips it on later passes until a new frame is assigned.
     */
    public Bitmap bitmap;
    String TAG = "AiThread";
    private Toast toast;
    /**
     * Volatile because stopRunning writes it from another thread while the loop thread reads it.
     */
    public volatile boolean mIsStart = false;
    int count = 0;

    private Classifier classifier;
    private Classifier handDetector;

    /**
     * Last hand box, in the pixel coordinates of the 300x300 scaled frame.
     */
    Rect handCropRect;

    public static final String MSG_AI_PHOTO = "com.ihunuo.shift.ai.photo";
    public static final String MSG_AI_VIDEO = "com.ihunuo.shift.ai.video";

    private Handler handler = new Handler();

    public AiThread(Activity activity) {
        this.activity = activity;
    }

    /**
     * Loads only the models that are still null, so repeated calls reuse what is loaded. On
     * IOException it logs and shows a toast, and the model that failed stays null.
     */
    public void initClassifier() {
        try {
            if (handDetector == null) {
                handDetector = HandDetectionAPIModel.create(activity.getAssets());
                Log.d(TAG, "手势检测加载完成");
            }
            if (classifier == null) {
                classifier = TFLGestureClassifier.create(activity.getAssets());
                Log.d(TAG, "手势识别加载完成");
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception initializing classifier!", e);
            Toast.makeText(activity, "Classifier could not be initialized", Toast.LENGTH_SHORT).show();
        }
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mIsStart = true;
                while (mIsStart) {
                    try {
                        // Fixed 2.5 s pause before each pass; interruptions are swallowed and the
                        // loop carries on.
                        Thread.sleep(2500);
                    } catch (Exception e) {
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        try {
                            // Each axis is scaled separately, so the aspect ratio is not kept: a
                            // 640x480 frame uses factors 0.46875 and 0.625.
                            Bitmap bmpReal = scaleBitmap(bitmap,300,300);
                            // Throws when nothing is detected, which skips the rest of this pass
                            // through the catch below.
                            Bitmap bmpFoundHand = findHand(bmpReal);


                            //将手部区域缩放为分类器的输入尺寸
                            Bitmap tmpBmp = scaleBitmap(bmpFoundHand,28,28);
                            final List<Classifier.Recognition> results = classifier.recognizeImage(tmpBmp);
                            StringBuilder sb = new StringBuilder();
                            for (Classifier.Recognition re : results) {
                                Log.i(TAG,"hand region is " + re);
                                sb.append(re + "\r\n");
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first result is used. The 0.8 threshold is strict,
                                    // so a confidence of exactly 0.8 sends nothing.
                                    if (results.size() > 0){
                                        Classifier.Recognition  re = results.get(0);
                                        Log.i(TAG, "测试结果-------re.getTitle(): " + re.getTitle() + "------re.getConfidence(): " + re.getConfidence());
                                        if (re.getTitle().equals("Victory") && re.getConfidence() > 0.8f){
                                            //发送拍照广播
                                            activity.sendBroadcast(new Intent(MSG_AI_PHOTO));
                                        }
                                        if (re.getTitle().equals("ThumbUp") && re.getConfidence() > 0.8f){
                                            //发送录像广播
                                            activity.sendBroadcast(new Intent(MSG_AI_VIDEO));
                                        }
                                    }
                                }
                            });


                            Log.i(TAG, "测试结果" + sb.toString());
                        } catch (Exception e) {
                            // Any failure, including "no hand found", is only printed, and the
                            // loop waits for the next pass.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    public Bitmap crop(Bitmap original, Rect cropRect) {
        // Width and height come from the rect edges, so the rect must lie inside original, or
        // createBitmap throws IllegalArgumentException.
        return Bitmap.createBitmap(original, cropRect.left, cropRect.top, cropRect.right - cropRect.left, cropRect.bottom - cropRect.top, null, false);
    }

    private Bitmap findHand(Bitmap scaledBitmap) throws Exception {
        count++;
        // The first detection's location is taken as pixel coordinates in scaledBitmap and
        // truncated to int for the crop.
        List<Classifier.Recognition> detectors = handDetector.recognizeImage(scaledBitmap);
        if (detectors.size() <= 0) {
            throw new Exception("no hand found");
        }
        Log.d("findHand", detectors.get(0).toString());

        RectF handRect = detectors.get(0).getLocation();
        handCropRect = new Rect((int) handRect.left, (int) handRect.top, (int) handRect.right, (int) handRect.bottom);
        return crop(scaledBitmap, handCropRect);
    }


    /**
     * Returns null for null input. Otherwise it builds the new bitmap through a scale matrix and
     * then recycles origin, so callers must not use origin afterwards.
     */
    public Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        if (origin == null) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        if (!origin.isRecycled()) {
            origin.recycle();
        }
        return newBM;
    }

    public void stopRunning() {
        mIsStart = false;
    }

    /**
     * Cancels any previous toast so a new message replaces it instead of queueing behind it.
     */
    private void showToast(String s) {


        if (toast == null) {
            toast = Toast.makeText(activity, s, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            //结束上一个toast
            toast.cancel();
            toast = Toast.makeText(activity, s, Toast.LENGTH_SHORT);
            toast.show();
        }

    }
}
