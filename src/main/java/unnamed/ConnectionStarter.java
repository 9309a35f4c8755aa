/*
 * Runnable that, when run, starts a pairing session on the midlet that the stored key-entropy
 * canvas returns.
 */
package unnamed;

import gg.GGMidlet;

final class ConnectionStarter implements Runnable {
   private final KeyEntropyCanvas handler;

   ConnectionStarter(KeyEntropyCanvas handler) {
      this.handler = handler;
   }

   public final void run() {
      GGMidlet.startPairingSession(KeyEntropyCanvas.getMidlet(this.handler));
   }
}
