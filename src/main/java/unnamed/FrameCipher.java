/*
 * Encrypts and authenticates the frames of one connection direction, using keys derived from the
 * shared key, the direction label and both nonces. Each encrypt or decrypt uses the current
 * sequence number as the CTR counter input and as the MAC prefix, then advances it. Both peers
 * must therefore process frames in exactly the same order, one instance per direction.
 */
package unnamed;

import java.io.IOException;

// Podpisane i zaszyfrowane ramki jednego kierunku polaczenia.
final class FrameCipher {

    private final AesKeySchedule cipher;
    private final byte[] macKey;
    /**
     * Starts at zero and is never sent on the wire, so a frame lost or reordered in between makes
     * every later tag check fail.
     */
    private long sequence;

    FrameCipher(byte[] sharedKey, String direction, byte[] clientNonce, byte[] serverNonce) {
        byte[] encKey = CryptoUtil.hmac(sharedKey, new byte[][] {
                asciiBytes(direction + "-enc"), clientNonce, serverNonce });
        // Only the first 16 bytes of the HMAC output become the AES key, while the MAC key keeps
        // the full HMAC output.
        byte[] aesKey = new byte[16];
        System.arraycopy(encKey, 0, aesKey, 0, 16);
        cipher = new AesKeySchedule(aesKey);
        macKey = CryptoUtil.hmac(sharedKey, new byte[][] {
                asciiBytes(direction + "-mac"), clientNonce, serverNonce });
    }

    private static byte[] asciiBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    private byte[] computeMac(byte[] body) {
        byte[] prefix = new byte[10];
        for (int i = 0; i < 8; i++) {
            prefix[i] = (byte) (sequence >>> (56 - i * 8));
        }
        // Only the low 16 bits of the body length enter the MAC, the same two bytes the wire
        // header carries.
        prefix[8] = (byte) (body.length >>> 8);
        prefix[9] = (byte) body.length;
        return CryptoUtil.hmac(macKey, new byte[][] { prefix, body });
    }

    byte[] encryptFrame(byte[] frame) {
        byte[] body = CryptoUtil.aesCtr(cipher, sequence, frame, 0, frame.length);
        byte[] tag = computeMac(body);
        byte[] packetBytes = new byte[2 + body.length + 16];
        packetBytes[0] = (byte) (body.length >>> 8);
        packetBytes[1] = (byte) body.length;
        System.arraycopy(body, 0, packetBytes, 2, body.length);
        System.arraycopy(tag, 0, packetBytes, 2 + body.length, 16);
        sequence++;
        return packetBytes;
    }

    byte[] decryptFrame(byte[] body, byte[] tag) throws IOException {
        byte[] expected = computeMac(body);
        // A failed check throws before decryption and before the sequence advances.
        if (!CryptoUtil.constantTimeEquals(expected, 0, tag, 0, 16)) {
            throw new IOException("Zły znacznik ramki (zły kod parowania albo ingerencja w połączenie)");
        }
        byte[] frame = CryptoUtil.aesCtr(cipher, sequence, body, 0, body.length);
        sequence++;
        return frame;
    }
}
