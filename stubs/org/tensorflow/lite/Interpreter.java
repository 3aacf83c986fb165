package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's interpreter, whose native engine does not load on these
 * machines. It takes the model buffer and, having no engine, leaves the outputs as given.
 */
public class Interpreter {
    private final ByteBuffer model;

    public Interpreter(ByteBuffer model) {
        this.model = model;
    }

    public void run(Object input, Object output) {
        if (model == null || input == null || output == null) {
            throw new IllegalArgumentException("model, input and output are required");
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (model == null || inputs.length == 0 || outputs.isEmpty()) {
            throw new IllegalArgumentException("model, inputs and outputs are required");
        }
    }
}
