// Stand-in for Firebase Instance ID: a random local id and token, kept for the app's run.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInScope;

import java.util.UUID;

public class FirebaseInstanceId {
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    /**
     * The token is made locally, not issued by Firebase's servers, so no real push can reach it.
     */
    private final String token = id + ":local-" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() { return StandInScope.get("instanceid", FirebaseInstanceId::new); }

    public String getId() { return id; }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override public String getId() { return id; }
            @Override public String getToken() { return token; }
        });
    }
}
