/*
 * Caches drawables by resource ID and typefaces by asset path in two maps on one lazily created
 * instance. Each is loaded through the application context only on the first request for its key,
 * and later requests return that same object. It also looks up a layout resource by name and
 * returns the attribute set of its first EditText tag.
 */
package com.quarofen.holco.penny.utils;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Xml;

import com.quarofen.core.touch.utils.ContextUtils;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class is mostly used as a cache mechanism.
 */
@SuppressLint("UseSparseArrays")
public class PennyAssetManager {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static PennyAssetManager _instance = null;

    /**
     * This class never removes entries, and getDrawables hands out this same map rather than a
     * copy.
     */
    private HashMap<Integer, BitmapDrawable> _drawables = new HashMap<Integer, BitmapDrawable>();
    private HashMap<String, Typeface> _typefaces = new HashMap<String, Typeface>();

    public static PennyAssetManager getInstance() {
        if (_instance == null)
            _instance = new PennyAssetManager();

        return _instance;
    }

    public BitmapDrawable getDrawable(Integer resourceID){
        BitmapDrawable d;
        if (_drawables.containsKey(resourceID)) {
            d = _drawables.get(resourceID);
        } else {
            // The cast requires a bitmap resource; any other drawable type throws
            // ClassCastException before anything is cached.
            d = (BitmapDrawable)ContextUtils.getInstance().getApplicationContext().getResources().getDrawable(resourceID);
            _drawables.put(resourceID, d);
        }

        return d;
    }

    public Typeface getTypeFace(String loc) {
        Typeface tf;
        if (_typefaces.containsKey(loc)) {
            tf = _typefaces.get(loc);
        } else {
            // loc is a path inside the app's assets folder, and that same string is the cache key.
            tf = Typeface.createFromAsset(ContextUtils.getInstance().getApplicationContext().getAssets(), loc);
            _typefaces.put(loc, tf);
        }

        return tf;
    }

    public AttributeSet getAttributeSet(String view) {
        AttributeSet att = null;

        // getIdentifier returns 0 when the app package has no layout with this name.
        int id = ContextUtils.getInstance().getMainActivityContext().getResources()
                .getIdentifier(view, "layout", ContextUtils.getInstance().getMainActivity().getApplication().getPackageName());
        final XmlPullParser parser = ContextUtils.getInstance().getMainActivityContext().getResources().getXml(id);

        int eventType = 0;
        do {
            try { eventType = parser.next(); }
            catch (Exception e) { e.printStackTrace(); }
            // Only the first EditText start tag counts; if none appears before END_DOCUMENT, the
            // method returns null.
            if(eventType == XmlPullParser.START_TAG && parser.getName().equals("EditText")) {
                att = Xml.asAttributeSet(parser);
                break;
            }
        } while(eventType != XmlPullParser.END_DOCUMENT);

        return att;
    }

    public HashMap<Integer, BitmapDrawable> getDrawables() {
        return this._drawables;
    }

    public HashMap<String, Typeface> getTypefaces() {
        return this._typefaces;
    }
}
