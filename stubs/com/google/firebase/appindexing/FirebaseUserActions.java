// Stand-in for Firebase App Indexing: records which actions are under way; nothing is sent.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInScope;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private final List<Action> started = new ArrayList<>();

    private FirebaseUserActions() {}

    public static FirebaseUserActions getInstance() { return StandInScope.get("useractions", FirebaseUserActions::new); }

    /**
     * Completes at once and sends nothing, while Firebase reports the action and its task can
     * fail.
     */
    public synchronized Task<Void> start(Action action) {
        started.add(action);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        started.remove(action);
        return Tasks.forResult(null);
    }
}
