/*
 * Firebase Realtime Database record of an Apostolic subscription: the ten public fields map
 * one-to-one to child keys, and @IgnoreExtraProperties lets reads skip keys this class lacks.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * The Apostolic subscription as stored under apostolica/&lt;uid&gt;: the store's purchase fields,
 * the device's os and token.
 */
@IgnoreExtraProperties
public class UserApostolica {

    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String purchaseToken;
    public boolean autoRenewing;
    public String os;
    public boolean acknowledged;
    public String token;

    /**
     * Firebase needs this no-argument constructor to build the object when reading a snapshot.
     */
    public UserApostolica() {
    }

    /**
     * Sets all ten fields in parameter order, giving a complete record for writing.
     */
    public UserApostolica(String orderId, String packageName, String productId, long purchaseTime, int purchaseState,
                          String purchaseToken, boolean autoRenewing, String os, boolean acknowledged, String token) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
        this.os = os;
        this.acknowledged = acknowledged;
        this.token = token;
    }
}
