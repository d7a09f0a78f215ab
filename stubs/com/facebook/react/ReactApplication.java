// Stand-in for React Native's ReactApplication: the real package needs native libraries and a
// JavaScript engine that no plain JVM loads. Holds only what this project calls.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
