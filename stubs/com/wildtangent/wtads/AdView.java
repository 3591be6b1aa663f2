/* Stand-in for the WildTangent SDK's ad view: it holds a plain view. */
package com.wildtangent.wtads;

import android.view.View;

public class AdView {
    private final View view;

    AdView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
