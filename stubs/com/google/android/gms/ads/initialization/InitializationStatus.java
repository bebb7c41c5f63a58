// Stand-in for AdMob's InitializationStatus: handed to the init listener; the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
