/*
 * Runnable meant for the UI thread. It puts the server fingerprint text in a modal warning alert
 * with the midlet's Yes and No commands. The midlet, set as the command listener, receives the
 * user's choice.
 */
package unnamed;

import gg.GGMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class FingerprintAlert implements Runnable {
   private final String fingerprint;
   private final PairingCallback owner;

   FingerprintAlert(PairingCallback owner, String fingerprint) {
      this.owner = owner;
      this.fingerprint = fingerprint;
   }

   public final void run() {
      GGMidlet.setAlert(this.owner.midlet, new Alert("Odcisk serwera", this.fingerprint, null, AlertType.WARNING));
      // Timeout -2 is Alert.FOREVER, so the alert stays on screen until the user picks one of the
      // two commands.
      GGMidlet.getAlert(this.owner.midlet).setTimeout(-2);
      GGMidlet.getAlert(this.owner.midlet).addCommand(GGMidlet.getYesCommand(this.owner.midlet));
      GGMidlet.getAlert(this.owner.midlet).addCommand(GGMidlet.getNoCommand(this.owner.midlet));
      GGMidlet.getAlert(this.owner.midlet).setCommandListener(this.owner.midlet);
      GGMidlet.getDisplay(this.owner.midlet).setCurrent(GGMidlet.getAlert(this.owner.midlet));
   }
}
