// Stand-in for Vosk's Model (test class path only, ahead of the real jar, which has no library for
// Arm): the "model" is a folder holding the text file stand-in.txt that says what it is.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        if (!new File(path, "stand-in.txt").isFile()) throw new IOException("Failed to create a model");
    }

    @Override public void close() {
    }
}
