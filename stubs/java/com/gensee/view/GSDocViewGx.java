// Stand-in for the Gensee live-class SDK's GSDocViewGx: the document view used in layouts.
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;

import com.gensee.pdu.GSDocView;

public class GSDocViewGx extends GSDocView {

    public GSDocViewGx(Context context) {
        super(context);
    }

    public GSDocViewGx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fits pages to the view; the stand-in shows no pages, so there is nothing to fit. */
    public void showAdaptView() {
    }
}
