/*
 * A text view that, whichever constructor builds it, drops extra font padding and uses the bold
 * Roboto typeface cached by TypeFaceProvider.
 */
package android.com.atlascopco.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotoTextViewBold extends AppCompatTextView {

    public RobotoTextViewBold(Context context) {
        super(context);
        init(context);
    }

    public RobotoTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotoTextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        setIncludeFontPadding(false);
        // In edit mode, as in layout previews, the default typeface stays and no font asset is
        // read.
        if (!isInEditMode()) {
            this.setTypeface(TypeFaceProvider.getTypeFace(context, TypeFaceProvider.FONT_Bold));
        }
    }
}
