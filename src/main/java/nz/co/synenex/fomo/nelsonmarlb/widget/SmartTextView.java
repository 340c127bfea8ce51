package nz.co.synenex.fomo.nelsonmarlb.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SmartTextView extends TextView {

    public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmartTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int actualHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Counts how many whole lines fit in the offered height, e.g. height 100, extra spacing 0
        // and line height 20 give 5 lines; adding the extra spacing credits the last line, which
        // has none below it.
        float totalLines = (actualHeight + this.getLineSpacingExtra()) / this.getLineHeight();
        if (totalLines > 1) {
            this.setMaxLines((int) totalLines);
        } else if (totalLines < 1) {
            this.setVisibility(View.INVISIBLE);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        // Empty or null text collapses the view; any other text makes it visible again, undoing an
        // INVISIBLE set while measuring.
        if (text == null || text.length() == 0) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }

        this.requestLayout();
    }
}
