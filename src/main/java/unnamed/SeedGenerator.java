/*
 * Accumulates entropy in one running SHA-256. addSample hashes a caller value with the time since
 * the previous sample, collectJitter hashes busy-loop counts, and getSeed adds memory and
 * identity-hash values before returning the 32-byte digest. All three synchronize on the instance,
 * so samples from different threads never interleave mid-sample.
 */
package unnamed;

public final class SeedGenerator
{
    private final Sha256 digest;
    private long lastTimestamp;
    private int sampleCount;
    
    public SeedGenerator() {
        this.digest = new Sha256();
        this.lastTimestamp = System.currentTimeMillis();
    }
    
    /**
     * Feeds value as 8 big-endian bytes; an int argument is sign-extended first.
     */
    private void updateWithLong(final long value) {
        final byte[] buf = new byte[8];
        for (int i = 0; i < 8; ++i) {
            buf[i] = (byte)(value >>> 56 - i * 8);
        }
        this.digest.update(buf, 0, 8);
    }
    
    public final synchronized void addSample(final int entropyMix) {
        final long now = System.currentTimeMillis();
        this.updateWithLong(entropyMix);
        this.updateWithLong(now - this.lastTimestamp);
        this.updateWithLong(now);
        this.lastTimestamp = now;
        ++this.sampleCount;
    }
    
    public final synchronized void collectJitter(final int sampleCount) {
        for (int i = 0; i < sampleCount; ++i) {
            final long start = System.currentTimeMillis();
            int counter = 0;
            // Counts spins until the millisecond clock ticks; the count varies with scheduling and
            // clock granularity.
            while (System.currentTimeMillis() == start) {
                ++counter;
            }
            this.updateWithLong(counter);
            Thread.yield();
        }
    }
    
    public final synchronized byte[] getSeed() {
        final Runtime rt = Runtime.getRuntime();
        this.updateWithLong(rt.freeMemory());
        this.updateWithLong(rt.totalMemory());
        this.updateWithLong(System.currentTimeMillis());
        this.updateWithLong(System.identityHashCode(new Object()));
        this.updateWithLong(System.identityHashCode(this.digest));
        return this.digest.digest();
    }
}
