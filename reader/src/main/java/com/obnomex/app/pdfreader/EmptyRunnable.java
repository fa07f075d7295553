/*
 * A runnable that does nothing, used as an animation end action.
 */
package com.obnomex.app.pdfreader;

final class EmptyRunnable implements Runnable {
    @Override
    public final void run() {}
}
