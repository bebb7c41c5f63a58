// Stand-in for Google Play's in-app billing AIDL interface: the app only declares fields of this type; no store here.
package com.android.vending.billing;

import android.os.IInterface;

public interface IInAppBillingService extends IInterface {
}
