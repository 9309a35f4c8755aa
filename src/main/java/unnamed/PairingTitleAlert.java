/*
 * Runs on the UI thread. It clears the pairing task and shows the final message in an alert titled
 * "Parowanie" that returns to the setup form.
 */
package unnamed;

import gg.GGMidlet;

final class PairingTitleAlert implements Runnable {
   private final String message;
   private final PairingCallback owner;

   PairingTitleAlert(PairingCallback owner, String message) {
      this.owner = owner;
      this.message = message;
   }

   public final void run() {
      GGMidlet.clearPairingTask(this.owner.midlet, null);
      GGMidlet.showAlert(this.owner.midlet, "Parowanie", this.message, GGMidlet.getSetupForm(this.owner.midlet));
   }
}
