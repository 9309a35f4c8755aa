/*
 * Multiplies a point on Curve25519 by a scalar: the scalar is clamped, the 32-byte little-endian
 * u-coordinate is unpacked into sixteen 16-bit limbs, a Montgomery ladder runs over bits 254 to 0,
 * and the result is inverted, fully reduced modulo 2^255 - 19 and packed back to 32 bytes. Field
 * elements are long[16] with limb i weighted 2^(16i); add and subtract leave limbs unreduced and
 * multiply reduces them. multiply writes into one static scratch array, which the class-level lock
 * on scalarMult keeps to one caller at a time.
 */
package unnamed;

public final class Curve25519
{
    /**
     * Field element multiplied into the ladder's x2 update; only its two low limbs are set.
     */
    private static final long[] curveConstant;
    /**
     * Scratch for the 31-limb full product; shared by every multiply call, so only one may run at
     * a time.
     */
    private static final long[] product;
    
    static {
        curveConstant = new long[16];
        product = new long[31];
        Curve25519.curveConstant[0] = 56129L;
        Curve25519.curveConstant[1] = 1L;
    }
    
    /**
     * Brings each limb to 0..65535 and moves the rest upward; adding 65536 then carrying carry - 1
     * keeps the value, e.g. 70000 becomes 4464 and passes 1 on, and -5 becomes 65531 and passes
     * -1.
     */
    private static void carry(final long[] elem) {
        for (int i = 0; i < 16; ++i) {
            elem[i] += 65536L;
            final long carry = elem[i] >> 16;
            if (i < 15) {
                elem[i + 1] += carry - 1L;
            }
            else {
                // Carry out of the top limb is worth 2^256, which is 38 modulo 2^255 - 19, so it
                // re-enters limb 0 times 38 (1 + 37).
                elem[0] += carry - 1L + 37L * (carry - 1L);
            }
            elem[i] -= carry << 16;
        }
    }
    
    // Swaps a and b without branching when condition is 1, leaves them when it is 0
    private static void conditionalSwap(final long[] a, final long[] b, final int condition) {
        // condition must be 0 or 1, giving an all-zero or all-one mask.
        final long mask = -(long)condition;
        for (int i = 0; i < 16; ++i) {
            final long temp = mask & (a[i] ^ b[i]);
            a[i] ^= temp;
            b[i] ^= temp;
        }
    }
    
    private static void add(final long[] result, final long[] a, final long[] b) {
        for (int i = 0; i < 16; ++i) {
            result[i] = a[i] + b[i];
        }
    }
    
    private static void subtract(final long[] result, final long[] a, final long[] b) {
        for (int i = 0; i < 16; ++i) {
            result[i] = a[i] - b[i];
        }
    }
    
    /**
     * Forms the schoolbook product in scratch, folds limbs 16..30 down times 38, and runs two
     * carry passes; result may be a or b because both are read fully before result is written.
     */
    private static void multiply(final long[] result, final long[] a, final long[] b) {
        final long[] temp = Curve25519.product;
        for (int i = 0; i < 31; ++i) {
            temp[i] = 0L;
        }
        for (int i = 0; i < 16; ++i) {
            final long ai = a[i];
            for (int j = 0; j < 16; ++j) {
                temp[i + j] += ai * b[j];
            }
        }
        for (int i = 0; i < 15; ++i) {
            temp[i] += 38L * temp[i + 16];
        }
        for (int i = 0; i < 16; ++i) {
            result[i] = temp[i];
        }
        carry(result);
        carry(result);
    }
    
    /**
     * Clamps a copy, so the caller's scalar is untouched; scalar and point must each have at least
     * 32 bytes.
     */
    public static synchronized byte[] scalarMult(final byte[] scalar, final byte[] point) {
        final byte[] clamped = new byte[32];
        for (int i = 0; i < 32; ++i) {
            clamped[i] = scalar[i];
        }
        // Clears bit 255 and sets bit 254, and the next line clears the low three bits; the ladder
        // then starts at bit 254.
        clamped[31] = (byte)(scalar[31] & 0x7F | 0x40);
        clamped[0] &= 0xF8;
        final long[] px = new long[16];
        final long[] x2 = new long[16];
        final long[] x3 = new long[16];
        final long[] z2 = new long[16];
        final long[] z3 = new long[16];
        final long[] sum = new long[16];
        final long[] tmp = new long[16];
        for (int k = 0; k < 16; ++k) {
            px[k] = (point[2 * k] & 0xFF) + ((long)(point[2 * k + 1] & 0xFF) << 8);
        }
        // Bit 255 of the input coordinate is ignored.
        px[15] &= 0x7FFFL;
        for (int k = 0; k < 16; ++k) {
            x3[k] = px[k];
        }
        // The ladder starts with (x2:z2) = (1:0) and (x3:z3) = (u:1).
        z3[0] = 1L;
        x2[0] = 1L;
        // Montgomery ladder over the scalar bits
        for (int k = 254; k >= 0; --k) {
            // r is scalar bit k, read little-endian: byte k / 8, bit k % 8.
            final int r = clamped[k >> 3] >> (k & 0x7) & 0x1;
            // Swapping on bit r before the step and back after it lets the same arithmetic serve
            // both bit values.
            conditionalSwap(x2, x3, r);
            conditionalSwap(z2, z3, r);
            add(sum, x2, z2);
            subtract(x2, x2, z2);
            add(z2, x3, z3);
            subtract(x3, x3, z3);
            multiply(z3, sum, sum);
            multiply(tmp, x2, x2);
            multiply(x2, z2, x2);
            multiply(z2, x3, sum);
            add(sum, x2, z2);
            subtract(x2, x2, z2);
            multiply(x3, x2, x2);
            subtract(z2, z3, tmp);
            multiply(x2, z2, Curve25519.curveConstant);
            add(x2, x2, z3);
            multiply(z2, z2, x2);
            multiply(x2, z3, tmp);
            multiply(z3, x3, px);
            multiply(x3, sum, sum);
            conditionalSwap(x2, x3, r);
            conditionalSwap(z2, z3, r);
        }
        // Invert z2 by raising it to p - 2
        final long[] inverse = new long[16];
        for (int k = 0; k < 16; ++k) {
            inverse[k] = z2[k];
        }
        // Square-and-multiply over exponent bits 253..0, with z2 itself standing for bit 254;
        // every bit is 1 except bits 2 and 4, which are only squared.
        for (int k = 253; k >= 0; --k) {
            multiply(inverse, inverse, inverse);
            if (k != 2 && k != 4) {
                multiply(inverse, inverse, z2);
            }
        }
        for (int k = 0; k < 16; ++k) {
            z2[k] = inverse[k];
        }
        // x2 times the inverse of z2 gives the affine u-coordinate.
        multiply(x2, x2, z2);
        final byte[] out = new byte[32];
        final long[] t = new long[16];
        final long[] chk = new long[16];
        for (int k = 0; k < 16; ++k) {
            t[k] = x2[k];
        }
        // Three carry passes bring every limb into 0..65535 before the comparison.
        carry(t);
        carry(t);
        carry(t);
        // Reduce fully modulo 2^255 - 19
        for (int k = 0; k < 2; ++k) {
            // chk = t - p limb by limb, with p's limbs 0xFFED, fourteen of 0xFFFF, then 0x7FFF;
            // each borrow is read from bit 16 of the previous limb before that limb is masked.
            chk[0] = t[0] - 65517L;
            for (int k2 = 1; k2 < 15; ++k2) {
                chk[k2] = t[k2] - 65535L - (chk[k2 - 1] >> 16 & 0x1L);
                chk[k2 - 1] &= 0xFFFFL;
            }
            chk[15] = t[15] - 32767L - (chk[14] >> 16 & 0x1L);
            // b2 is 1 when the subtraction borrowed, meaning t < p; otherwise t takes chk, and
            // running twice subtracts p at most twice.
            final int b2 = (int)(chk[15] >> 16 & 0x1L);
            chk[14] &= 0xFFFFL;
            conditionalSwap(t, chk, 1 - b2);
        }
        // Packs the limbs back as 32 little-endian bytes.
        for (int k = 0; k < 16; ++k) {
            out[2 * k] = (byte)(t[k] & 0xFFL);
            out[2 * k + 1] = (byte)(t[k] >> 8);
        }
        return out;
    }
    
    /**
     * Multiplies by the base point whose u-coordinate is 9.
     */
    public static byte[] scalarMultBase(final byte[] scalar) {
        final byte[] base = new byte[32];
        base[0] = 9;
        return scalarMult(scalar, base);
    }
    
    /**
     * ORs every byte together, so the result is true only if all are zero; an empty array gives
     * true.
     */
    public static boolean isZero(final byte[] value) {
        int diff = 0;
        for (int i = 0; i < value.length; ++i) {
            diff |= value[i];
        }
        return diff == 0;
    }
}
