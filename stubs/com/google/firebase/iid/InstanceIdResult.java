// Stand-in for Firebase Instance ID: the app instance's id and token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();
    String getToken();
}
