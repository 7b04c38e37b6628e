/*
 * Callbacks a loading run uses to report progress, completion and failure.
 */
package com.zenvevia.amp.lib.sync;

public interface LoadingDelegate {
	
	public void updateWebservice(int numRemaining, int totalCalls);
	public void finishedLoading();
	public void handleError();
}
