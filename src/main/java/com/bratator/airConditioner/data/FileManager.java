/*
 * Saves and loads one object per key using Java serialization. The key is a file name under the
 * files directory of MyApplication's context. A read returns null for a key never written, and
 * throws IOException when the file cannot be read or names an unknown class. A write logs its
 * failure and returns normally, so callers cannot tell that it failed.
 */
package com.bratator.airConditioner.data;

import android.util.Log;

import com.bratator.airConditioner.modbus.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores one serialized object per key, as a file of that name in the app's files directory.
 * Both methods are synchronized, so a reader never sees a file half written by another thread.
 */
public class FileManager {

    /**
     * MyApplication.onCreate must have run before this, since the context comes from it.
     */
    private static File fileOf(String key) {
        return new File(MyApplication.getContext().getFilesDir(), key);
    }

    /**
     * Returns null when nothing was written under key yet.
     */
    public static synchronized Object readObjectFromFile(String key) throws IOException {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        // The stream is closed even when readObject throws. ClassNotFoundException is wrapped so
        // callers handle one exception type.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    public static synchronized void writeObjectToFile(String key, Object object) {
        // Each write replaces the whole file rather than appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(key)))) {
            out.writeObject(object);
        } catch (IOException e) {
            Log.e("FileManager", "write " + key + " failed", e);
        }
    }
}
