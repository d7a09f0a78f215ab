// Stand-in for React Native's ReactNativeHost (see ReactApplication): knows the app's packages
// and keeps the React context that the last loadApp made.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext currentReactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    /** Makes a new React context and creates every package's native modules in it. */
    ReactApplicationContext createReactContext() {
        currentReactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : getPackages()) {
            currentReactContext.addNativeModules(reactPackage.createNativeModules(currentReactContext));
        }
        return currentReactContext;
    }
}
