/*
 * Loads Roboto font files from the assets' fonts folder and caches each Typeface by file name in a
 * static table shared by the Roboto views, so later requests for the same file reuse the loaded
 * face.
 */
package android.com.atlascopco.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypeFaceProvider {
    private static Hashtable<String, Typeface> mTypeFaces = new Hashtable<String, Typeface>(6);
    public static final String TYPEFACE_FOLDER = "fonts";

    public static final String FONT_Regular = "Roboto-Regular.ttf";
    public static final String FONT_Bold = "Roboto-Bold.ttf";
    public static final String FONT_Italic = "Roboto-Italic.ttf";
    public static final String FONT_BoldItalic = "Roboto-BoldItalic.ttf";

    public static Typeface getTypeFace(Context context, String fileName) {
        // A miss returns null and triggers loading; if the asset is absent, createFromAsset throws
        // and nothing is cached.
        Typeface tempTypeface = mTypeFaces.get(fileName);

        if (tempTypeface == null) {
            // For FONT_Bold this builds fonts/Roboto-Bold.ttf, relative to the asset root.
            String fontPath = new StringBuilder(TYPEFACE_FOLDER).append('/').append(fileName).toString();
            tempTypeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            mTypeFaces.put(fileName, tempTypeface);
        }

        return tempTypeface;
    }
}
