/*
 * Runnable that adds 40 timing-jitter samples to the midlet's SeedGenerator on whatever thread
 * runs it.
 */
package unnamed;

import gg.GGMidlet;

public final class SeedCollectTask implements Runnable
{
    private final GGMidlet midlet;
    
    public SeedCollectTask(final GGMidlet midlet) {
        this.midlet = midlet;
    }
    
    @Override
    public final void run() {
        GGMidlet.getSeedGenerator(this.midlet).collectJitter(40);
    }
}
