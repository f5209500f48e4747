/*
 * An AppCompat text view whose three constructors all call init, which removes extra font padding
 * and sets the regular Roboto typeface shared through TypeFaceProvider's cache.
 */
package android.com.atlascopco.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotoTextView extends AppCompatTextView {

    public RobotoTextView(Context context) {
        super(context);
        init(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        setIncludeFontPadding(false);
        // Layout previews run in edit mode, so the font asset is not loaded there.
        if (!isInEditMode()) {
            this.setTypeface(TypeFaceProvider.getTypeFace(context, TypeFaceProvider.FONT_Regular));
        }
    }
}
