/*
 * Shows text set on it in upper case, drawn in a font loaded from the app's assets.
 */
package view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TitleText extends TextView {

    public TitleText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public TitleText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public TitleText(Context context) {
        super(context);
        applyFont();
    }

    private void applyFont() {
        // In the layout editor's preview the asset font is not loaded, so the default typeface
        // stays.
        if (!isInEditMode())
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/mfont.otf"));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null passes through; other text is upper-cased in the default locale and loses any
        // styling spans through toString.
        super.setText(text == null ? null : text.toString().toUpperCase(), type);
    }
}
