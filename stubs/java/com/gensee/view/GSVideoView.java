// Stand-in for the Gensee live-class SDK's GSVideoView: the view that renders the room's video; here a plain View.
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GSVideoView extends View {

    public enum RenderMode {
        RM_FILL_XY
    }

    public GSVideoView(Context context) {
        super(context);
    }

    public GSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How frames fill the view; the stand-in draws no frames, so the mode changes nothing. */
    public void setRenderMode(RenderMode renderMode) {
    }
}
