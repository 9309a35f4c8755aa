/*
 * Reconnects only while the midlet still reports reconnecting and not closing, so a close during
 * DelayedAction's delay prevents the reconnect.
 */
package unnamed;

import gg.GGMidlet;

final class DelayedActionRunner implements Runnable
{
    private final DelayedAction action;
    
    DelayedActionRunner(final DelayedAction action) {
        this.action = action;
    }
    
    @Override
    public final void run() {
        if (GGMidlet.isReconnecting(this.action.midlet) && !GGMidlet.isClosing(this.action.midlet)) {
            GGMidlet.reconnect(this.action.midlet);
        }
    }
}
