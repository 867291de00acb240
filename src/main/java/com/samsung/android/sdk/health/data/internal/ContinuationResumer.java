package com.samsung.android.sdk.health.data.internal;

import kotlin.Unit;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Runnable that resumes a suspended coroutine with Unit, for example when posted to another
 * thread.
 */
public final class ContinuationResumer implements Runnable {
    public final CancellableContinuation continuation;

    @Override // java.lang.Runnable
    public final void run() {
        CancellableContinuation cancellableContinuation = this.continuation;
        Unit unit = Unit.INSTANCE;
        // If the continuation was already cancelled, Unit is not delivered and CancelHandler is
        // called instead.
        cancellableContinuation.resume(unit, new CancelHandler(cancellableContinuation));
    }

    public ContinuationResumer(CancellableContinuation cancellableContinuation) {
        this.continuation = cancellableContinuation;
    }
}
