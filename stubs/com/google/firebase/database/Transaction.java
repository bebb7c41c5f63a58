// Stand-in for Firebase Realtime Database: the handler and outcome of DatabaseReference.runTransaction.
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;

        Result(boolean success) { this.success = success; }
    }

    public static Result success(MutableData resultData) { return new Result(true); }
}
