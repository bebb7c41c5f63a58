// Stand-in for Play Core's SplitInstallManager: the feature modules hinario and igrejas are part of this
// build, so they are reported installed; a request for them completes at once, any other module fails.
package com.google.android.play.core.splitinstall;

import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SplitInstallManager {
    private static final Set<String> BUILT_IN = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("hinario", "igrejas")));

    private final Set<SplitInstallStateUpdatedListener> listeners = new LinkedHashSet<>();

    SplitInstallManager() {
    }

    public Set<String> getInstalledModules() {
        return BUILT_IN;
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    /** Modules already installed need no session: the task succeeds at once with session id 0. */
    public Task<Integer> startInstall(SplitInstallRequest request) {
        for (String module : request.getModuleNames()) {
            if (!BUILT_IN.contains(module)) {
                return Tasks.forException(new IllegalArgumentException("Module unavailable: " + module));
            }
        }
        return Tasks.forResult(0);
    }
}
