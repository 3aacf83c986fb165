package com.darelove.gestureguess;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hand detector: a TensorFlow Lite model in the TF Object Detection API form, 300x300 RGB in;
 * boxes (top, left, bottom, right, 0..1), classes, scores and the count out.
 */
public class HandDetectionAPIModel implements Classifier {
    static final String MODEL_FILE = "hand_detect.tflite";
    static final int INPUT_SIZE = 300;
    static final int NUM_DETECTIONS = 10;
    static final float MIN_CONFIDENCE = 0.5f;

    private Interpreter tfLite;

    private HandDetectionAPIModel() {
    }

    public static Classifier create(AssetManager assetManager) throws IOException {
        HandDetectionAPIModel model = new HandDetectionAPIModel();
        model.tfLite = new Interpreter(ModelLoader.loadModelFile(assetManager, MODEL_FILE));
        return model;
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        float[][][] boxes = new float[1][NUM_DETECTIONS][4];
        float[][] classes = new float[1][NUM_DETECTIONS];
        float[][] scores = new float[1][NUM_DETECTIONS];
        float[] count = new float[1];
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, boxes);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, count);
        tfLite.runForMultipleInputsOutputs(new Object[]{ModelLoader.toInput(bitmap, INPUT_SIZE, 3)}, outputs);
        return toRecognitions(boxes[0], scores[0], (int) count[0], bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The hands scored at MIN_CONFIDENCE or more, their boxes in the picture's pixels, best first.
     */
    static List<Recognition> toRecognitions(float[][] boxes, float[] scores, int count, int width, int height) {
        List<Recognition> recognitions = new ArrayList<>();
        for (int i = 0; i < Math.min(count, scores.length); i++) {
            if (scores[i] < MIN_CONFIDENCE) {
                continue;
            }
            RectF location = new RectF(boxes[i][1] * width, boxes[i][0] * height,
                    boxes[i][3] * width, boxes[i][2] * height);
            recognitions.add(new Recognition("" + i, "hand", scores[i], location));
        }
        recognitions.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        return recognitions;
    }
}
