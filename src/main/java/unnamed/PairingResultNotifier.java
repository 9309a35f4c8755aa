package unnamed;

import gg.GGMidlet;

final class PairingResultNotifier implements Runnable {
   private final long pairId;
   private final int slot;
   private final byte[] publicKey;
   private final String serverFingerprint;
   private final PairingCallback owner;

   PairingResultNotifier(PairingCallback owner, long pairId, int slot, byte[] publicKey, String serverFingerprint) {
      this.owner = owner;
      this.pairId = pairId;
      this.slot = slot;
      this.publicKey = publicKey;
      this.serverFingerprint = serverFingerprint;
   }

   public final void run() {
      GGMidlet.clearPairingTask(this.owner.midlet, null);
      GGMidlet.saveConfig(this.owner.midlet, GGMidlet.getLogin(this.owner.midlet), Long.toString(this.pairId), "", Integer.toString(this.slot), GGMidlet.toHex(this.publicKey), this.serverFingerprint);
      GGMidlet.buildSetupForm(this.owner.midlet);
      GGMidlet.startSession(this.owner.midlet, GGMidlet.getHost(this.owner.midlet), GGMidlet.getPort(this.owner.midlet), this.pairId, this.slot, this.publicKey);
   }
}
