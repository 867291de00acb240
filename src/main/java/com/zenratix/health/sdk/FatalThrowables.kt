package com.zenratix.health.sdk

/** Throwables that must not be swallowed by best-effort sync wrappers. */
internal object FatalThrowables {
    /**
     * Catches out-of-memory, stack overflow and class-linking failures. Ordinary exceptions return
     * false.
     */
    fun isFatal(t: Throwable): Boolean = t is VirtualMachineError ||
        t is LinkageError ||
        t is ThreadDeath
}
