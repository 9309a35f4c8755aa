/*
 * Receives update frames and keeps the version, size and download address announced under the
 * expected tag. It marks an update as pending when that version is newer than the running one. An
 * error frame clears the pending flag and the buffer. The shared fields are written under the
 * instance monitor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class UpdateChecker implements UpdateListener {
    private String expectedId;
    private String currentVersion;
    private String latestVersion;
    private String downloadUrl;
    private long size;
    private ByteArrayOutputStream buffer;
    private boolean pending;

    public UpdateChecker(String expectedId, String currentVersion) {
        this.expectedId = expectedId;
        this.currentVersion = currentVersion;
    }

    // Porownuje przedrostki wersji "X.Y.Z" (Major.Minor.Release),
    // ignorujac wszystko od pierwszego znaku innego niz cyfra i kropka. 15.4.12 > 15.4.9.
    public static boolean isNewerVersion(String remote, String local) {
        int[] r = parseVersion(remote);
        int[] l = parseVersion(local);
        // Compares major, minor and release in that order, and the first difference decides. Equal
        // versions give false. Example: "15.4.12" against "15.4.9" gives {15,4,12} and {15,4,9},
        // and 12 > 9 in the third slot returns true.
        for (int i = 0; i < 3; i++) {
            if (r[i] != l[i]) {
                return r[i] > l[i];
            }
        }
        return false;
    }

    private static int[] parseVersion(String version) {
        int[] parts = new int[3];
        int index = 0;
        int current = 0;
        for (int i = 0; i < version.length() && index < 3; i++) {
            char c = version.charAt(i);
            if (c >= '0' && c <= '9') {
                current = current * 10 + (c - '0');
            } else if (c == '.') {
                parts[index++] = current;
                current = 0;
            } else {
                break;
            }
        }
        if (index < 3) {
            parts[index] = current;
        }
        return parts;
    }

    public final void onUpdateAvailable(String blockTag, String version, long size, String downloadUrl, String description) {
        // Announcements for any other tag are ignored entirely.
        if (!expectedId.equals(blockTag)) {
            return;
        }
        synchronized (this) {
            latestVersion = version;
            this.size = size;
            this.downloadUrl = downloadUrl;
        }
        // Stays true until a later announcement is not newer or an error frame arrives.
        pending = isNewerVersion(version, currentVersion);
    }

    public final void onChunk(long offset, byte[] data) {
        synchronized (this) {
        }
    }

    public final void onUpdateError(String message) {
        synchronized (this) {
            pending = false;
            buffer = null;
        }
    }
}
