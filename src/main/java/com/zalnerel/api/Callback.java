package com.zalnerel.api;

/**
 * The steps of one request to the game server, each called on the main thread:
 * onPreStart, then onSuccess or onFailure, then onFinish.
 */
public class Callback {

    public void onPreStart() {
    }

    public void onSuccess(String t) {
    }

    public void onFailure(int errorNo, String strMsg) {
    }

    public void onFinish() {
    }
}
