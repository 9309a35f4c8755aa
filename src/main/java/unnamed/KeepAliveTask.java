/*
 * Watchdog thread started after login. Every 45 s it closes the session if no frame arrived for
 * more than 105 s, and otherwise sends a one-byte 'P' frame.
 */
package unnamed;

final class KeepAliveTask implements Runnable {
    private final RelayConnection session;

    KeepAliveTask(RelayConnection session) {
        this.session = session;
    }

    public final void run() {
        while (!RelayConnection.isClosed(session)) {
            try {
                Thread.sleep(45000);
            } catch (InterruptedException e) {
                return;
            }
            // Checked again after the sleep, so a session closed in the meantime gets no ping and
            // no second close.
            if (RelayConnection.isClosed(session)) {
                return;
            }
            long idle = System.currentTimeMillis() - RelayConnection.getLastReceived(session);
            if (idle > 105000) {   // brak jakiejkolwiek ramki od serwera przez 105 s
                RelayConnection.closeWith(session, "Utracono połączenie z serwerem (brak odpowiedzi).");
                return;
            }
            RelayConnection.sendRaw(session, new byte[] { 'P' });
        }
    }
}
