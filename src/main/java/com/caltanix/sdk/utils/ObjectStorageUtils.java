/*
 * Saves one object by Java serialization to a private app file and reads it back; the object must
 * be Serializable, and both calls must use the same file name.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * keeps a serializable object in a private file of the app
 */
public class ObjectStorageUtils {

    public static void writeState(Object state, Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(state);
        }
    }

    public static Object readState(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        }
    }
}
