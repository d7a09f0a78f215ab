// Stand-in for React Native's ReactActivityDelegate (see ReactApplication): loadApp makes the
// React context with the packages' modules, makes the activity current and shows the root view.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    protected void loadApp(String appKey) {
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        ReactApplicationContext reactContext = host.createReactContext();
        reactContext.setCurrentActivity(activity);
        activity.setContentView(createRootView());
    }

    void onCreate() {
        if (mainComponentName != null) {
            loadApp(mainComponentName);
        }
    }
}
