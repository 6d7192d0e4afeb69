/*
 * Its single cancel method has the same signature as Future.cancel.
 */
package com.obleno.aghani;

/**
 * A running track info lookup, kept by the screens so onDestroy can cancel it.
 */
interface TrackInfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
