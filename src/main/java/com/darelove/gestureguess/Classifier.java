package com.darelove.gestureguess;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * A model that finds or classifies things in a picture.
 */
public interface Classifier {

    List<Recognition> recognizeImage(Bitmap bitmap);

    /**
     * One result: what was found, how sure the model is, and where (null for a classifier).
     */
    class Recognition {
        private final String id;
        private final String title;
        private final Float confidence;
        private final RectF location;

        public Recognition(String id, String title, Float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return "[" + id + "] " + title + String.format(" (%.1f%%)", confidence * 100f)
                    + (location != null ? " " + location : "");
        }
    }
}
