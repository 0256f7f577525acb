package com.alvolor.hcframework.utils;

/**
 * Receives a string result, for example a purchase token or a push token.
 */
public interface StringCallbackListener {

    public void onCallback(String value);
}
