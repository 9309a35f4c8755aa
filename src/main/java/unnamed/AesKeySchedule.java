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
            int temp2 = this.expandedKey[pos - 3];
            int temp3 = this.expandedKey[pos - 2];
            int temp4 = this.expandedKey[pos - 1];
            if (pos % 16 == 0) {
                final int tmp = temp0;
                temp0 = (CryptoUtil.getSBox()[temp2] ^ rcon);
                temp2 = CryptoUtil.getSBox()[temp3];
                temp3 = CryptoUtil.getSBox()[temp4];
                temp4 = CryptoUtil.getSBox()[tmp];
                rcon = CryptoUtil.multiplyByTwo(rcon);
            }
            final int[] expandedKey = this.expandedKey;
            final int n = pos;
            expandedKey[n] = (temp0 ^ this.expandedKey[pos - 16]);
            final int[] expandedKey2 = this.expandedKey;
            final int n2 = pos + 1;
            expandedKey2[n2] = (temp2 ^ this.expandedKey[pos - 15]);
            final int[] expandedKey3 = this.expandedKey;
            final int n3 = pos + 2;
            expandedKey3[n3] = (temp3 ^ this.expandedKey[pos - 14]);
            final int[] expandedKey4 = this.expandedKey;
            final int n4 = pos + 3;
            expandedKey4[n4] = (temp4 ^ this.expandedKey[pos - 13]);
            ++pos;
            ++pos;
            ++pos;
            ++pos;
        }
    }
}
