/*
 * FutureTask that runs the given Runnable and then yields false, unless set or setResult completed
 * it first with another value.
 */
package com.taldelor.api360.net;

import java.util.concurrent.FutureTask;

public final class ResultFuture extends FutureTask<Boolean> {
    public ResultFuture(Runnable rqt) {
	super(rqt, false);
    }

    @Override
    public final boolean cancel(boolean flag) {
	synchronized (this) {
	}
	return super.cancel(flag);
    }

    /**
     * Gives public access to FutureTask's protected set.
     */
    public final void setResult(Boolean res) {
	super.set(res);
    }

    public final void setTimeout(int timeout) {
    }

    @Override
    public final void set(Boolean result) {
	super.set(result);
    }
}
