package com.alvolor.hcframework.utils;

/**
 * Called when something the caller waits for has happened, for example a network connection.
 */
public interface CallbackListener {

    public void onCallback();
}
