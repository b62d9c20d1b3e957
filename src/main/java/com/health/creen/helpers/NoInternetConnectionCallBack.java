/*
 * One-method callback handed to showNoInternetMessage, run through execute.
 */
package com.health.creen.helpers;

public interface NoInternetConnectionCallBack {
    public void execute();
}
