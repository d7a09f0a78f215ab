// Stand-in for React Native's ReactRootView (see ReactApplication): the view that JavaScript
// would draw into.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }
}
