/*
 * Creates interactive objects in two ways: by chaining a fixed list of detectors over image data,
 * or by rebuilding them from JSON, where the type field picks Crossword or Box.
 */
package com.obnomex.pdf.interactive;

import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveObjectFactory {

    protected InteractiveObjectDetector[] mDetectors;

    /**
     * The varargs array is stored as given; with no arguments it is empty, and detectObjects will
     * throw.
     */
    public InteractiveObjectFactory(InteractiveObjectDetector ... detectors) {
        mDetectors = detectors;
    }

    /**
     * Runs all configured detectors in order, each one receiving the result list of the previous one.
     *
     * @param data image data to detect the objects in
     * @return list of detected interactive objects
     */
    public List<InteractiveObject> detectObjects(int[][] data) {
        if(mDetectors==null || mDetectors.length==0)
           throw  new IllegalStateException("Not configured for InteractiveObject detection");
        List<InteractiveObject> resultList = new ArrayList<>();
        for(int i=0; i<mDetectors.length; i++) {
            // Each detector receives the list returned by the previous one and may extend or
            // replace it; the first detector starts from an empty list.
            resultList = mDetectors[i].detectObjects(data, resultList);
        }
        return resultList;
    }

    public InteractiveObjectDetector getDetector(int index) {
        // An index past the end returns null instead of throwing.
        if(index<mDetectors.length) {
            return mDetectors[index];
        }
        return null;
    }
    
    public InteractiveObject loadFromJson(JSONObject obj) throws JSONException {
        // A missing type falls back to BOX through typeFromStr.
        InteractiveObject.TYPE type = InteractiveObject.typeFromStr(obj.optString(("type"), ""));
        switch(type) {
            case CROSSWORD:
                return  new Crossword(obj);
            default:
               return new Box(obj);
        }
    }

    public List<InteractiveObject> loadFromJsonArray(JSONArray jsonArray) {
        // A failure on any element discards the objects already built; the stack trace is printed
        // and an empty list is returned.
        try {
            List<InteractiveObject> resultList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                InteractiveObject intObj = loadFromJson(jsonArray.getJSONObject(i));
                resultList.add((intObj));
            }
            return resultList;
        } catch (Throwable thr) {
            thr.printStackTrace();
            return new ArrayList<>();
        }
    }
}
