// Stand-in for Play Core's SplitCompat: the hinario and igrejas modules are part of this build, so their code
// and resources are already in the app and there is nothing to install.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {
    public static boolean install(Context context) {
        return true;
    }
}
