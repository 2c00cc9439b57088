/*
 * Success-or-failure callback that every asynchronous server call in these files answers through.
 */
package com.qualaro.robin.network;

/**
 * Result of a server call, delivered on the main thread.
 */
public interface ApiCallback<T> {

    void onSuccess(T data);

    void onFailure(String error);
}
