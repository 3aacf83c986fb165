/*
 * Checks the two models' pure conversion helpers. The hand detector's raw boxes become pixel
 * rectangles, filtered by confidence and ordered best first. The gesture classifier's scores
 * become one recognition per label, best first.
 */
package com.darelove.gestureguess;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void detectorKeepsConfidentHandsInPixelsBestFirst() {
        float[][] boxes = {{0.1f, 0.2f, 0.5f, 0.6f}, {0f, 0f, 1f, 1f}, {0.5f, 0.5f, 1f, 0.75f}, {0f, 0f, 0.1f, 0.1f}};
        float[] scores = {0.6f, 0.49f, 0.9f, 0.95f};
        // the model said three detections: the fourth slot is not one
        List<Classifier.Recognition> hands = HandDetectionAPIModel.toRecognitions(boxes, scores, 3, 300, 200);
        // Slot 3 (0.95) lies past the count of 3 and 0.49 falls below the cut, so only 0.9 and 0.6
        // remain.
        assertEquals(2, hands.size());
        assertEquals(0.9f, hands.get(0).getConfidence(), 0);
        // Boxes read as top, left, bottom, right scaled to 300 wide by 200 high: {0.5, 0.5, 1,
        // 0.75} gives left 150, top 100, right 225, bottom 200.
        assertEquals(new RectF(150, 100, 225, 200), hands.get(0).getLocation());
        assertEquals(new RectF(60, 20, 180, 100), hands.get(1).getLocation());
    }

    @Test
    public void classifierGivesEveryLabelBestFirst() {
        List<Classifier.Recognition> results = TFLGestureClassifier.toRecognitions(
                Arrays.asList("Other", "Palm", "ThumbUp", "Victory"), new float[]{0.05f, 0.1f, 0.2f, 0.65f});
        assertEquals("Victory", results.get(0).getTitle());
        assertEquals("ThumbUp", results.get(1).getTitle());
        assertEquals("Other", results.get(3).getTitle());
    }
}
