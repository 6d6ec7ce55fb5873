/*
 * Callback pair: onSuccess receives the result, onFailure a message string.
 */
package com.jaltatix.api;

public interface ActionCallbackListener<T> {

	public void onSuccess(T data);

	public void onFailure(String errorEvent);
}
