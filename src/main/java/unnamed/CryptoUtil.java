/*
 * Supplies the primitives behind the other classes: SHA-256 digests and HMAC built on Sha256, byte
 * comparison, and AES in counter mode over an AesKeySchedule. The static block fills two tables
 * before any method runs. Sha256 reads the round constants through getRoundConstants, and
 * AesKeySchedule reads the S-box and doubling through getSBox and multiplyByTwo. Each hash here is
 * made with a fresh Sha256, since a finished one is not reset.
 */
package unnamed;

public final class CryptoUtil
{
    /**
     * Sixty-four words, one per Sha256 compression round, indexed by round number.
     */
    private static final int[] roundConstants;
    /**
     * Substitution table indexed by a byte value 0..255, filled once by the static block.
     */
    private static final int[] sBox;
    
    static 
    {
        roundConstants = new int[] { 1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998 };
        sBox = new int[256];
        // Build the AES S-box by walking GF(2^8) with generator 3 and its inverse
        int p = 1;
        int q = 1;
        do {
            // p is multiplied by 3 each pass as p XOR 2p, where doubling folds an overflowing top
            // bit back with 27; after 255 passes it returns to 1 and the loop ends, so every
            // nonzero byte is visited once.
            p = (p ^ p << 1 ^ (((p & 0x80) != 0) ? 27 : 0)) & 0xFF;
            // The three shift-and-mask steps plus the conditional XOR with 9 move q one step in
            // the opposite direction, keeping p times q equal to 1 throughout.
            q ^= q << 1;
            q &= 0xFF;
            q ^= q << 2;
            q &= 0xFF;
            q ^= q << 4;
            q &= 0xFF;
            if ((q & 0x80) != 0x0) {
                q ^= 0x9;
            }
            // Affine step: q XORed with its left rotations by 1 to 4 bits, then offset by 0x63 on
            // the next line.
            final int s = q ^ rotateByte(q, 1) ^ rotateByte(q, 2) ^ rotateByte(q, 3) ^ rotateByte(q, 4);
            CryptoUtil.sBox[p] = (s ^ 0x63) & 0xFF;
        } while (p != 1);
        // Zero has no inverse and is never reached by p; with q taken as 0 the affine step gives 0
        // ^ 0x63 = 99.
        CryptoUtil.sBox[0] = 99;
    }
    
    /**
     * Hashes the whole array in one update and returns the 32-byte result.
     */
    public static byte[] digest(final byte[] data) {
        final Sha256 sha256 = new Sha256();
        sha256.update(data, 0, data.length);
        return sha256.digest();
    }
    
    /**
     * Keys longer than the 64-byte block are first hashed to 32 bytes and shorter ones are
     * zero-padded; null parts are skipped, so {a, null, b} gives the same tag as {a, b}.
     */
    public static byte[] hmac(byte[] key, final byte[][] messageParts) {
        if (key.length > 64) {
            key = digest(key);
        }
        final byte[] innerPad = new byte[64];
        final byte[] outerPad = new byte[64];
        for (int i = 0; i < 64; ++i) {
            // Bytes past the key's end count as 0, so an empty key yields pads filled entirely
            // with 0x36 and 0x5C.
            final byte k = (i < key.length) ? key[i] : 0;
            innerPad[i] = (byte)(k ^ 0x36);
            outerPad[i] = (byte)(k ^ 0x5C);
        }
        final Sha256 innerHash = new Sha256();
        innerHash.update(innerPad, 0, 64);
        for (int j = 0; j < messageParts.length; ++j) {
            if (messageParts[j] != null) {
                innerHash.update(messageParts[j], 0, messageParts[j].length);
            }
        }
        final byte[] innerDigest = innerHash.digest();
        final Sha256 outerHash = new Sha256();
        outerHash.update(outerPad, 0, 64);
        // The outer hash covers the outer pad followed by all 32 bytes of the inner digest.
        outerHash.update(innerDigest, 0, 32);
        return outerHash.digest();
    }
    
    /**
     * Compares length bytes from each offset, ORing every XOR difference instead of returning at
     * the first mismatch, so all length bytes are read whatever the input; length 0 returns true.
     */
    public static boolean constantTimeEquals(final byte[] left, final int leftOffset, final byte[] right, final int rightOffset, final int length) {
        int diff = 0;
        for (int i = 0; i < length; ++i) {
            diff |= (left[i + leftOffset] ^ right[i + rightOffset]);
        }
        return diff == 0;
    }
    
    /**
     * Rotates the low 8 bits of value left by shift, for shift 1..7; e.g. 0x81 rotated by 1 gives
     * 0x03.
     */
    private static int rotateByte(final int value, final int shift) {
        return ((value << shift) | value >>> 8 - shift) & 0xFF;
    }
    
    /**
     * Doubles a byte in GF(2^8): shifts left and, when bit 7 was set, XORs 27 so the result stays
     * in 0..255; e.g. 0x80 gives 0x1B.
     */
    private static int xtime(final int value) {
        return (value << 1 ^ (((value & 0x80) != 0x0) ? 27 : 0)) & 0xFF;
    }
    
    /**
     * XORs length bytes of input, starting at inputOffset, with an AES keystream into a new array
     * of exactly length bytes, so the same call encrypts and decrypts. Each counter block is the
     * nonce as big-endian bytes 0..7 and a block index from 0 in bytes 8..15.
     */
    public static byte[] aesCtr(final AesKeySchedule keySchedule, final long nonce, final byte[] input, final int inputOffset, final int length) {
        final byte[] output = new byte[length];
        final byte[] counterBlock = new byte[16];
        final byte[] keystream = new byte[16];
        for (int i = 0; i < 8; ++i) {
            counterBlock[i] = (byte)(nonce >>> 56 - i * 8);
        }
        long blockIndex = 0L;
        int offset = 0;
        while (offset < length) {
            for (int i = 0; i < 8; ++i) {
                // Only the block-index half changes per block; the nonce half was written once
                // above.
                counterBlock[i + 8] = (byte)(blockIndex >>> 56 - i * 8);
            }
            final int inOff = inputOffset;
            final int[] state = new int[16];
            final int[] temp = new int[16];
            // Initial round-key addition with expanded-key bytes 0..15; state is indexed as 4 *
            // column + row, matching the column mix below.
            for (int j = 0; j < 16; ++j) {
                state[j] = ((counterBlock[j] & 0xFF) ^ keySchedule.expandedKey[j]);
            }
            for (int round = 1; round <= 10; ++round) {
                for (int j = 0; j < 16; ++j) {
                    state[j] = CryptoUtil.sBox[state[j]];
                }
                // Row shift: row picks the output column and col the byte within it, and row + col
                // & 0x3 parses as (row + col) & 3, so byte r of column c comes from column (c + r)
                // mod 4.
                for (int row = 0; row < 4; ++row) {
                    for (int col = 0; col < 4; ++col) {
                        temp[col + 4 * row] = state[col + 4 * (row + col & 0x3)];
                    }
                }
                if (round < 10) {
                    for (int col = 0; col < 4; ++col) {
                        final int a0 = temp[4 * col];
                        final int a2 = temp[4 * col + 1];
                        final int a3 = temp[4 * col + 2];
                        final int a4 = temp[4 * col + 3];
                        // t is the XOR of all four bytes; each output is its byte XOR t XOR double
                        // the XOR of that byte and the next, which equals 2 times the byte plus 3
                        // times the next plus the other two.
                        final int t = a0 ^ a2 ^ a3 ^ a4;
                        final int t2 = a0 ^ a2;
                        state[4 * col] = (a0 ^ t ^ xtime(t2));
                        final int t3 = a2 ^ a3;
                        state[4 * col + 1] = (a2 ^ t ^ xtime(t3));
                        final int t4 = a3 ^ a4;
                        state[4 * col + 2] = (a3 ^ t ^ xtime(t4));
                        final int t5 = a4 ^ a0;
                        state[4 * col + 3] = (a4 ^ t ^ xtime(t5));
                    }
                }
                else {
                    for (int j = 0; j < 16; ++j) {
                        state[j] = temp[j];
                    }
                }
                for (int j = 0; j < 16; ++j) {
                    // Round r adds expanded-key bytes 16r to 16r + 15, ending at 175 for round 10.
                    state[j] ^= keySchedule.expandedKey[round * 16 + j];
                }
            }
            for (int j = 0; j < 16; ++j) {
                keystream[j] = (byte)state[j];
            }
            // A final short block uses only the first bytes of its keystream; e.g. length 20 gives
            // one block of 16 and one of 4.
            final int blockLength = (length - offset < 16) ? (length - offset) : 16;
            for (int j = 0; j < blockLength; ++j) {
                output[offset + j] = (byte)(input[offset + inOff + j] ^ keystream[j]);
            }
            offset += 16;
            ++blockIndex;
        }
        return output;
    }
    
    /**
     * Returns the internal array itself, so a caller writing to it changes every later hash.
     */
    static int[] getRoundConstants() {
        return CryptoUtil.roundConstants;
    }
    
    /**
     * Returns the live table, also read by AesKeySchedule.
     */
    static int[] getSBox() {
        return CryptoUtil.sBox;
    }
    
    /**
     * Package-visible doubling used by AesKeySchedule to advance its round constant.
     */
    static int multiplyByTwo(final int value) {
        return xtime(value);
    }
}
