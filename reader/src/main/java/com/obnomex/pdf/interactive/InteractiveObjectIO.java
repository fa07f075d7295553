package com.obnomex.pdf.interactive;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and writes interactive objects and their states as JSON files. Errors are logged and
 * reported through the results (false or null), never thrown.
 */
public class InteractiveObjectIO {

    public static final String TAG = "InteractiveIO";

    /**
     * Writes the objects as a JSON array of InteractiveObject.toJson(); objects that give no JSON
     * are left out.
     */
    public static boolean saveObjectsToJsonFile(File file, List<InteractiveObject> objects) {
        return writeFile(file, objectsToJsonArray(objects).toString());
    }

    /**
     * Writes all pages into one JSON object: page number (as a string) to the page's object array.
     */
    public static boolean saveInteractiveObjects(File file, Map<Integer, List<InteractiveObject>> objectsByPage) {
        try {
            JSONObject json = new JSONObject();
            // Sorted, so the file lists the pages in order.
            for (Map.Entry<Integer, List<InteractiveObject>> e : new TreeMap<Integer, List<InteractiveObject>>(objectsByPage).entrySet()) {
                json.put(String.valueOf(e.getKey()), objectsToJsonArray(e.getValue()));
            }
            return writeFile(file, json.toString());
        } catch (Throwable e) {
            Log.e(TAG, "saveInteractiveObjects " + file, e);
            return false;
        }
    }

    /**
     * @return the objects of a file written by saveObjectsToJsonFile, or null if the file can't be
     * read or is no JSON array
     */
    public static List<InteractiveObject> loadObjectsFromFile(File file, InteractiveObjectFactory factory) {
        String text = readFile(file);
        if (text == null)
            return null;
        try {
            return factory.loadFromJsonArray(new JSONArray(text));
        } catch (Throwable e) {
            Log.e(TAG, "loadObjectsFromFile " + file, e);
            return null;
        }
    }

    /**
     * @return the JSON object the file holds, or null
     */
    public static JSONObject loadJsonFile(File file) {
        String text = readFile(file);
        if (text == null)
            return null;
        try {
            return new JSONObject(text);
        } catch (Throwable e) {
            Log.e(TAG, "loadJsonFile " + file, e);
            return null;
        }
    }

    /**
     * Writes InteractiveObject.stateToJson(); an object with no state deletes the file.
     */
    public static boolean saveObjectStateToJsonFile(File file, InteractiveObject obj) {
        try {
            JSONObject state = obj.stateToJson();
            if (state == null) {
                file.delete();
                return true;
            }
            return writeFile(file, state.toString());
        } catch (Throwable e) {
            Log.e(TAG, "saveObjectStateToJsonFile " + file, e);
            return false;
        }
    }

    private static JSONArray objectsToJsonArray(List<InteractiveObject> objects) {
        JSONArray array = new JSONArray();
        if (objects != null) {
            for (InteractiveObject obj : new ArrayList<InteractiveObject>(objects)) {
                JSONObject json = obj.toJson();
                if (json != null)
                    array.put(json);
            }
        }
        return array;
    }

    private static boolean writeFile(File file, String text) {
        // Written to a temporary file first, so a failed write leaves the old file intact.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file))
                    return false;
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "writeFile " + file, e);
            tmp.delete();
            return false;
        }
    }

    private static String readFile(File file) {
        if (file == null || !file.isFile() || !file.canRead())
            return null;
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0)
                        break;
                    off += n;
                }
                return new String(data, 0, off, StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            Log.e(TAG, "readFile " + file, e);
            return null;
        }
    }
}
