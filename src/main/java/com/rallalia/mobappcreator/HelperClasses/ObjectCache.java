package com.rallalia.mobappcreator.HelperClasses;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps downloaded content (feeds, categories, tweets, shop items...) as serialised objects in
 * files of the app's private storage, one file per key, so a screen can open without asking
 * the network again. Objects must be Serializable (or arrays/lists of Serializable objects).
 */
public class ObjectCache {

    private static final String CACHE_DIR = "object_cache";

    /**
     * Stores an object under a key, replacing what was stored under it before.
     *
     * @param context any context of the app
     * @param key     name of the entry
     * @param object  the object to keep; null is kept as well and reads back as a miss
     * @throws IOException when the object cannot be serialised or the file not written
     */
    public void writeObject(Context context, String key, Object object) throws IOException {
        File file = fileFor(context, key);
        // The temporary file sits next to the entry, so the rename stays inside one directory.
        File tmp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
        // the old entry stays readable until the new one is complete
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Could not store cache entry " + key);
        }
    }

    /**
     * Reads the object stored under a key.
     *
     * @return the object, or null when nothing is stored under the key
     * @throws IOException            when the entry cannot be read
     * @throws ClassNotFoundException when the entry holds a class the app no longer has
     */
    public Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
        File file = fileFor(context, key);
        // A missing file and a stored null both come back as null, so callers cannot tell them
        // apart.
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A truncated or corrupt file throws an IOException here rather than returning null.
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /** The entry's file; characters a file name cannot hold are replaced. */
    private File fileFor(Context context, String key) throws IOException {
        File dir = new File(context.getFilesDir(), CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        // A null key becomes the file "null". Keys that differ only in replaced characters share
        // one file, e.g. "a/b" and "a:b" both become "a_b".
        return new File(dir, String.valueOf(key).replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}
