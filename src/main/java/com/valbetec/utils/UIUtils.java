package com.valbetec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UIUtils {

    /**
     * Deletes the file if it exists.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Appends len bytes of data from off to the file at path, creating its folder if needed.
     */
    public static void write(String path, byte[] data, int off, int len) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(data, off, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
