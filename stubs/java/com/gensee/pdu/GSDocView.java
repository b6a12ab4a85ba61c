// Stand-in for the Gensee live-class SDK's GSDocView: the view that shows the room's shared document; here a plain View that reports taps.
package com.gensee.pdu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GSDocView extends View {

    public interface OnDocViewEventListener {
        boolean onSingleClicked(GSDocView docView);

        boolean onDoubleClicked(GSDocView docView);

        boolean onEndHDirection(GSDocView docView, int x, int y);
    }

    private OnDocViewEventListener listener;

    public GSDocView(Context context) {
        this(context, null);
    }

    public GSDocView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnDocViewClickedListener(OnDocViewEventListener listener) {
        this.listener = listener;
    }

    /** A tap on the document is reported as a single click. */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener != null) {
            handled |= listener.onSingleClicked(this);
        }
        return handled;
    }
}
