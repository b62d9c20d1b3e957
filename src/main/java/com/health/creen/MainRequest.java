/*
 * Declares the callbacks one side supplies for a request: success, failure and load-more results,
 * loading start and stop, and error, maintenance, toast and no-internet messages, plus accessors
 * for a Gson and a Context.
 */
package com.health.creen;

import android.content.Context;

import com.google.gson.Gson;
import com.health.creen.helpers.NoInternetConnectionCallBack;

public interface MainRequest {
    public void onSuccess(Object response);

    public void onFailure(String errorMessage);

    public void onLoadMore(Object data);

    public void startLoading();

    public void stopLoading();

    public Gson getGson();

    public Context getContext();

    public void showErrorMessage(String errorMessage);

    public void showServerErrorMessage();

    public void showServerUnderMaintenance();

    public void shortToast(String toast);

    public void showNoInternetMessage(NoInternetConnectionCallBack mNoInternetConnectionCallBack);
}
