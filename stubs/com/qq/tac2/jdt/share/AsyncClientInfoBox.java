package com.qq.tac2.jdt.share;

import java.util.ArrayList;

/**
 * Stand-in for the async container runtime's box of one request: it suspends and resumes the
 * request through the container's runnables, holds the outcome of the last async call, and keeps
 * the saved state of each nesting level of async calls.
 */
public class AsyncClientInfoBox {
	private final Runnable resumer;
	private final Runnable suspender;

	private Object result;
	private AsyncClientException exception;

	private final ArrayList<AsyncClientRuntimeInfo> levels = new ArrayList<AsyncClientRuntimeInfo>();
	private int level = 0;

	private boolean continueRun;
	private boolean asyncCallReturnCode;
	private boolean syncFlag;

	public AsyncClientInfoBox(Runnable resumer, Runnable suspender) {
		this.resumer = resumer;
		this.suspender = suspender;
	}

	public void suspendRequest() {
		suspender.run();
	}

	public void resumeRequest() {
		resumer.run();
	}

	public synchronized void setResult(Object result) {
		this.result = result;
		this.exception = null;
	}

	public synchronized void setException(AsyncClientException exception) {
		this.exception = exception;
		this.result = null;
	}

	/**
	 * The outcome of the last async call: its result, or its exception thrown.
	 */
	public synchronized Object getResult() {
		if (exception != null)
			throw exception;
		return result;
	}

	public synchronized void enterAsyncCall() {
		level++;
	}

	public synchronized void exitAsyncCall() {
		level--;
	}

	public synchronized AsyncClientRuntimeInfo getAsyncVariables() {
		return level < levels.size() ? levels.get(level) : null;
	}

	public synchronized void setAsyncVariables(AsyncClientRuntimeInfo info) {
		while (levels.size() <= level)
			levels.add(null);
		levels.set(level, info);
	}

	/**
	 * The call of the current level is done: its saved state is cleared.
	 */
	public synchronized void finishAsyncCall() {
		if (level < levels.size())
			levels.set(level, null);
	}

	public boolean isContinueRun() {
		return continueRun;
	}

	public void setContinueRun(boolean continueRun) {
		this.continueRun = continueRun;
	}

	public void setAsyncCallReturnCode(boolean asyncCallReturnCode) {
		this.asyncCallReturnCode = asyncCallReturnCode;
	}

	public boolean getSyncFlag() {
		return syncFlag;
	}

	public void setSyncFlag(boolean syncFlag) {
		this.syncFlag = syncFlag;
	}
}
