/*
 * Expands a 16-byte key into 176 round-key bytes, one int per byte in 0..255, which
 * CryptoUtil.aesCtr reads 16 at a time for its initial and ten round additions. Only the first 16
 * key bytes are read, and a shorter array throws.
 */
package unnamed;

public final class AesKeySchedule
{
    final int[] expandedKey;
    
    public AesKeySchedule(final byte[] key) {
        this.expandedKey = new int[176];
        for (int i = 0; i < 16; ++i) {
            this.expandedKey[i] = (key[i] & 0xFF);
        }
        int rcon = 1;
        int pos = 16;
        while (pos < 176) {
            int temp0 = this.expandedKey[pos - 4];
            int temp1 = this.expandedKey[pos - 3];
            int temp2 = this.expandedKey[pos - 2];
            int temp3 = this.expandedKey[pos - 1];
            // At each 16-byte boundary the previous word is rotated one byte and passed through
            // the S-box, and its first byte is XORed with rcon, which doubles each time: 1, 2, 4 …
            // 128, then 27, 54.
            if (pos % 16 == 0) {
                final int tmp = temp0;
                temp0 = (CryptoUtil.getSBox()[temp1] ^ rcon);
                temp1 = CryptoUtil.getSBox()[temp2];
                temp2 = CryptoUtil.getSBox()[temp3];
                temp3 = CryptoUtil.getSBox()[tmp];
                rcon = CryptoUtil.multiplyByTwo(rcon);
            }
            this.expandedKey[pos] = (temp0 ^ this.expandedKey[pos - 16]);
            this.expandedKey[pos + 1] = (temp1 ^ this.expandedKey[pos - 15]);
            this.expandedKey[pos + 2] = (temp2 ^ this.expandedKey[pos - 14]);
            this.expandedKey[pos + 3] = (temp3 ^ this.expandedKey[pos - 13]);
            pos += 4;
        }
    }
}
