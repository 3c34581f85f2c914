/*
 * Callback interface that receives a result value and an exception together.
 */
package com.quarofen.core;

public interface CompletionHandler<T> {
		public void onCompletion(T result, Exception error);
}
