/*
 * Waits delayMillis on whichever thread runs it, then passes a DelayedActionRunner to the
 * display's callSerially so the reconnect check runs on the event thread; an interrupt during the
 * sleep cancels it.
 */
package unnamed;

import gg.GGMidlet;

public final class DelayedAction implements Runnable
{
    private final int delayMillis;
    final GGMidlet midlet;
    
    public DelayedAction(final GGMidlet midlet, final int delayMillis) {
        this.midlet = midlet;
        this.delayMillis = delayMillis;
    }
    
    @Override
    public final void run() {
        try {
            Thread.sleep(this.delayMillis);
        }
        catch (InterruptedException e) {
            return;
        }
        GGMidlet.getDisplay(this.midlet).callSerially(new DelayedActionRunner(this));
    }
}
