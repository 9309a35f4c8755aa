/*
 * Sets the pairing status text as the progress gauge's label, but only when the gauge exists and
 * the connecting form is on screen. Otherwise the update is dropped.
 */
package unnamed;

import gg.GGMidlet;

final class PairingLabelUpdater implements Runnable {
   private final String text;
   private final PairingCallback owner;

   PairingLabelUpdater(PairingCallback owner, String text) {
      this.owner = owner;
      this.text = text;
   }

   public final void run() {
      if (GGMidlet.getProgressGauge(this.owner.midlet) != null && GGMidlet.getDisplay(this.owner.midlet).getCurrent() == GGMidlet.getConnectingForm(this.owner.midlet)) {
         GGMidlet.getProgressGauge(this.owner.midlet).setLabel(this.text);
      }
   }
}
