/*
 * Bridges a PairingSession running off the UI thread to the midlet. Each callback is wrapped in a
 * Runnable and queued with Display.callSerially. confirmFingerprint instead blocks the calling
 * thread on the midlet's lock until the UI side stores a nonzero pairing result.
 */
package unnamed;

import gg.GGMidlet;

public final class PairingCallback implements PairingListener {
   final GGMidlet midlet;

   private PairingCallback(GGMidlet midlet) {
      this.midlet = midlet;
   }

   public final boolean confirmFingerprint(String fingerprint) {
      synchronized(GGMidlet.getLock(this.midlet)) {
         // The result is reset to 0 before the alert is queued, so an answer from an earlier
         // pairing cannot end this wait.
         GGMidlet.resetPairingResult(this.midlet, 0);
         String message = "Odcisk serwera:\n" + fingerprint + "\n\nCzy jest taki sam w panelu na stronie albo w oknie parowania na komputerze? Jeśli nie, wybierz Nie.";
         GGMidlet.getDisplay(this.midlet).callSerially(new FingerprintAlert(this, message));

         // czeka, aż wątek UI ustawi wynik (1 = Tak, inna niezerowa wartość = Nie)
         while(GGMidlet.getPairingResult(this.midlet) == 0) {
            try {
               // wait releases the lock, so the code that sets the result must notify on this same
               // lock object to wake the loop. An interrupt counts as rejection.
               GGMidlet.getLock(this.midlet).wait();
            } catch (InterruptedException e) {
               return false;
            }
         }

         return GGMidlet.getPairingResult(this.midlet) == 1;
      }
   }

   public final void setStatus(String text) {
      GGMidlet.getDisplay(this.midlet).callSerially(new PairingLabelUpdater(this, text));
   }

   public final void onPaired(int slot, byte[] serverKey, String fingerprint, long userId) {
      GGMidlet.getDisplay(this.midlet).callSerially(new PairingResultNotifier(this, userId, slot, serverKey, fingerprint));
   }

   public final void showPairingAlert(String message) {
      GGMidlet.getDisplay(this.midlet).callSerially(new PairingTitleAlert(this, message));
   }

   public PairingCallback(GGMidlet midlet, byte unused) {
      this(midlet);
   }
}
