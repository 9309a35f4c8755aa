/*
 * Opens a TCP socket to the given host and port through the MIDP Connector and exposes its input
 * and output streams, which the constructor opens once. close shuts the input, the output and then
 * the socket, and each step ignores its own exception so a failure cannot skip the others.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketStreamConnection implements StreamConnection {
   private final SocketConnection socket;
   private final InputStream inputStream;
   private final OutputStream outputStream;

   public SocketStreamConnection(String host, int port) throws IOException {
      this.socket = (SocketConnection)Connector.open("socket://" + host + ":" + port);

      // opcje gniazda nie są obsługiwane na każdym urządzeniu
      try {
         // DELAY 0 turns off delayed sending so small frames go out at once, and KEEPALIVE 1 turns
         // keepalive on.
         this.socket.setSocketOption(SocketConnection.DELAY, 0);
         this.socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
      } catch (Exception e) {
      }

      this.inputStream = this.socket.openInputStream();
      this.outputStream = this.socket.openOutputStream();
   }

   public final InputStream input() {
      return this.inputStream;
   }

   public final OutputStream output() {
      return this.outputStream;
   }

   public final void close() {
      try {
         this.inputStream.close();
      } catch (Exception e) {
      }

      try {
         this.outputStream.close();
      } catch (Exception e) {
      }

      try {
         this.socket.close();
      } catch (Exception e) {
      }

   }
}
