/*
 * Runs on the UI thread after a successful pairing. It clears the pairing task, saves login, user
 * id, an empty field, slot, hex server key and fingerprint, rebuilds the setup form, and starts a
 * session to the configured host and port with the new credentials.
 */
package unnamed;

import gg.GGMidlet;

final class PairingResultNotifier implements Runnable {
   private final long userId;
   private final int slot;
   private final byte[] serverKey;
   private final String serverFingerprint;
   private final PairingCallback owner;

   PairingResultNotifier(PairingCallback owner, long userId, int slot, byte[] serverKey, String serverFingerprint) {
      this.owner = owner;
      this.userId = userId;
      this.slot = slot;
      this.serverKey = serverKey;
      this.serverFingerprint = serverFingerprint;
   }

   public final void run() {
      GGMidlet.clearPairingTask(this.owner.midlet, null);
      GGMidlet.saveConfig(this.owner.midlet, GGMidlet.getLogin(this.owner.midlet), Long.toString(this.userId), "", Integer.toString(this.slot), GGMidlet.toHex(this.serverKey), this.serverFingerprint);
      GGMidlet.buildSetupForm(this.owner.midlet);
      GGMidlet.startSession(this.owner.midlet, GGMidlet.getHost(this.owner.midlet), GGMidlet.getPort(this.owner.midlet), this.userId, this.slot, this.serverKey);
   }
}
