// Stand-in for react-native-bootsplash, a React Native library that needs the real React Native:
// here no splash screen is shown.
package com.zoontek.rnbootsplash;

import android.app.Activity;

public class RNBootSplash {
    public static void init(Activity activity) {
    }
}
