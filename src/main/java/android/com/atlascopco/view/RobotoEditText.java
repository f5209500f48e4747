/*
 * An AppCompat edit text that, from each of its three constructors, turns off extra font padding
 * and applies the cached regular Roboto typeface from TypeFaceProvider.
 */
package android.com.atlascopco.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class RobotoEditText extends AppCompatEditText {

    public RobotoEditText(Context context) {
        super(context);
        init(context);
    }

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        setIncludeFontPadding(false);
        // Skipped in edit mode, so layout previews keep the default typeface and load no font
        // assets.
        if (!isInEditMode()) {
            this.setTypeface(TypeFaceProvider.getTypeFace(context, TypeFaceProvider.FONT_Regular));
        }
    }
}
