/*
 * Computes SHA-256 incrementally: update copies input into a 64-byte buffer and compresses each
 * full block into the eight-word state, and digest pads the tail with 0x80, zeros and the 64-bit
 * bit length, compresses, and writes the state as 32 big-endian bytes. digest changes the buffer
 * and state in place and nothing resets them, so an instance yields one hash.
 */
package unnamed;

public final class Sha256
{
    private final int[] hashState;
    private final int[] schedule;
    private final byte[] buffer;
    private int bufferLength;
    /**
     * Total bytes passed to update; digest multiplies it by 8 for the bit length.
     */
    private long totalLength;
    
    public Sha256() {
        this.hashState = new int[8];
        this.schedule = new int[64];
        this.buffer = new byte[64];
        this.hashState[0] = 1779033703;
        this.hashState[1] = -1150833019;
        this.hashState[2] = 1013904242;
        this.hashState[3] = -1521486534;
        this.hashState[4] = 1359893119;
        this.hashState[5] = -1694144372;
        this.hashState[6] = 528734635;
        this.hashState[7] = 1541459225;
    }
    
    /**
     * Fills the buffer in chunks so input of any length or offset is compressed 64 bytes at a
     * time; a partial block waits for the next call, and length 0 only adds nothing to the
     * counter.
     */
    public final void update(final byte[] data, int offset, int length) {
        this.totalLength += length;
        while (length > 0) {
            int copy = 64 - this.bufferLength;
            if (copy > length) {
                copy = length;
            }
            System.arraycopy(data, offset, this.buffer, this.bufferLength, copy);
            this.bufferLength += copy;
            offset += copy;
            length -= copy;
            if (this.bufferLength == 64) {
                this.processBlock(this.buffer);
                this.bufferLength = 0;
            }
        }
    }
    
    public final byte[] digest() {
        final long bitLength = this.totalLength << 3;
        // Appends the 0x80 marker; if that leaves more than 56 bytes there is no room for the
        // length, so the block is zero-filled and compressed and the length goes into an extra
        // block, e.g. 55 bytes finish in one block and 56 need two.
        this.buffer[this.bufferLength++] = Byte.MIN_VALUE;
        if (this.bufferLength > 56) {
            while (this.bufferLength < 64) {
                this.buffer[this.bufferLength++] = 0;
            }
            this.processBlock(this.buffer);
            this.bufferLength = 0;
        }
        while (this.bufferLength < 56) {
            this.buffer[this.bufferLength++] = 0;
        }
        // Bytes 56..63 carry the message length in bits, big-endian; 3 input bytes give 24.
        for (int i = 0; i < 8; ++i) {
            this.buffer[i + 56] = (byte)(bitLength >>> 56 - i * 8);
        }
        this.processBlock(this.buffer);
        final byte[] out = new byte[32];
        // Each state word is written most significant byte first.
        for (int i = 0; i < 8; ++i) {
            out[4 * i] = (byte)(this.hashState[i] >>> 24);
            out[4 * i + 1] = (byte)(this.hashState[i] >>> 16);
            out[4 * i + 2] = (byte)(this.hashState[i] >>> 8);
            out[4 * i + 3] = (byte)this.hashState[i];
        }
        return out;
    }
    
    /**
     * Rotates a 32-bit word right; used with fixed amounts from 2 to 25.
     */
    private static int rotateRight(final int value, final int shift) {
        return value >>> shift | value << 32 - shift;
    }
    
    private void processBlock(final byte[] block) {
        // The block is read as 16 big-endian words, then extended to 64 words from earlier ones.
        for (int j = 0; j < 16; ++j) {
            this.schedule[j] = ((block[4 * j] & 0xFF) << 24 | (block[4 * j + 1] & 0xFF) << 16 | (block[4 * j + 2] & 0xFF) << 8 | (block[4 * j + 3] & 0xFF));
        }
        for (int j = 16; j < 64; ++j) {
            final int r7 = rotateRight(this.schedule[j - 15], 7);
            final int r8 = rotateRight(this.schedule[j - 15], 18);
            final int s0 = (r7 ^ r8) ^ this.schedule[j - 15] >>> 3;
            final int s2 = rotateRight(this.schedule[j - 2], 17) ^ rotateRight(this.schedule[j - 2], 19) ^ this.schedule[j - 2] >>> 10;
            this.schedule[j] = (this.schedule[j - 16] + s0 + this.schedule[j - 7] + s2);
        }
        // Sixty-four rounds run on working copies; int addition wraps modulo 2^32 as the hash
        // requires.
        int a = this.hashState[0];
        int b = this.hashState[1];
        int c = this.hashState[2];
        int d = this.hashState[3];
        int e = this.hashState[4];
        int f = this.hashState[5];
        int g = this.hashState[6];
        int h = this.hashState[7];
        for (int i = 0; i < 64; ++i) {
            final int s3 = rotateRight(e, 6) ^ rotateRight(e, 11) ^ rotateRight(e, 25);
            final int ch = (e & f) ^ (~e & g);
            final int temp1 = h + s3 + ch + CryptoUtil.getRoundConstants()[i] + this.schedule[i];
            final int s4 = rotateRight(a, 2) ^ rotateRight(a, 13) ^ rotateRight(a, 22);
            final int maj = (a & b) ^ (a & c) ^ (b & c);
            final int temp2 = s4 + maj;
            h = g;
            g = f;
            f = e;
            e = d + temp1;
            d = c;
            c = b;
            b = a;
            a = temp1 + temp2;
        }
        // Adding the working values back into the state chains this block to the next.
        this.hashState[0] += a;
        this.hashState[1] += b;
        this.hashState[2] += c;
        this.hashState[3] += d;
        this.hashState[4] += e;
        this.hashState[5] += f;
        this.hashState[6] += g;
        this.hashState[7] += h;
    }
}
