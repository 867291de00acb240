/*
 * Resumes a suspended coroutine with Unit when run, so posting it to an executor or handler wakes
 * that continuation there.
 */
package com.samsung.android.sdk.health.data.internal;

import kotlin.Unit;

import kotlinx.coroutines.CancellableContinuation;

public final class ContinuationResumer implements Runnable {
    public final CancellableContinuation continuation;

    @Override
    public final void run() {
        // The CancelHandler is the on-cancellation callback that resume runs if the continuation
        // was already cancelled.
        this.continuation.resume(Unit.INSTANCE, new CancelHandler(this.continuation));
    }

    public ContinuationResumer(CancellableContinuation continuation) {
        this.continuation = continuation;
    }
}
