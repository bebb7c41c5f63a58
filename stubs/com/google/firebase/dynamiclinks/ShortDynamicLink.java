// Stand-in for Firebase Dynamic Links: the link made by buildShortDynamicLink (no server shortens it: it is the long link).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
    Uri getPreviewLink();
}
