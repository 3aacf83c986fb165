package com.darelove.gestureguess;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Gesture classifier: a TensorFlow Lite model with a 28x28 grey input and one score per label.
 */
public class TFLGestureClassifier implements Classifier {
    static final String MODEL_FILE = "gesture.tflite";
    static final String LABEL_FILE = "gesture_labels.txt";
    static final int INPUT_SIZE = 28;

    private Interpreter tfLite;
    private final List<String> labels = new ArrayList<>();

    private TFLGestureClassifier() {
    }

    public static Classifier create(AssetManager assetManager) throws IOException {
        TFLGestureClassifier classifier = new TFLGestureClassifier();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(LABEL_FILE)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    classifier.labels.add(line.trim());
                }
            }
        }
        classifier.tfLite = new Interpreter(ModelLoader.loadModelFile(assetManager, MODEL_FILE));
        return classifier;
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        float[][] output = new float[1][labels.size()];
        tfLite.run(ModelLoader.toInput(bitmap, INPUT_SIZE, 1), output);
        return toRecognitions(labels, output[0]);
    }

    /**
     * Every label with its score, best first.
     */
    static List<Recognition> toRecognitions(List<String> labels, float[] scores) {
        List<Recognition> recognitions = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            recognitions.add(new Recognition("" + i, labels.get(i), scores[i], null));
        }
        recognitions.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        return recognitions;
    }
}
