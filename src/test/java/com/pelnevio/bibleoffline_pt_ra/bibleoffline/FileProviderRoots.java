package com.pelnevio.bibleoffline_pt_ra.bibleoffline;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test setup: FileProvider keeps the roots it resolved first in a static cache, while each Robolectric
 * test has its own data directories. A test that shares a file forgets them before and after.
 */
public final class FileProviderRoots {
    private FileProviderRoots() {}

    public static void forget() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
