package gg;

import static org.junit.Assert.fail;

import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import relay.RelayStub;
import unnamed.AckListener;
import unnamed.ClientListener;
import unnamed.Contact;
import unnamed.LabelTaskFactory;
import unnamed.PairingListener;
import unnamed.PairingSession;
import unnamed.RelayConnection;

/** Drugie konto na tym samym relay, przez RelayConnection projektu; zdarzenia jako napisy. */
final class Peer implements ClientListener, AckListener, PairingListener {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private int slot;
    private byte[] key;
    final RelayConnection connection;

    Peer(RelayStub relay, int port, long account) {
        LabelTaskFactory factory = new LabelTaskFactory(null, "127.0.0.1", port);
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        new PairingSession(factory, relay.code(account), seed, null, this).run();
        connection = new RelayConnection(factory, account, slot, key, this);
        connection.ackListener = this;
        connection.start();
        expect("A available");
    }

    void send(char type, String... fields) {
        connection.send(RelayConnection.encodeFrame(type, fields));
    }

    /** Następne zdarzenie zaczynające się od prefix (wcześniejsze inne są pomijane). */
    String expect(String prefix) {
        try {
            for (String event; (event = events.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        fail("brak zdarzenia " + prefix);
        return null;
    }

    public boolean confirmFingerprint(String fingerprint) {
        return true;
    }

    public void setStatus(String text) {
    }

    public void onPaired(int slot, byte[] serverKey, String fingerprint, long userId) {
        this.slot = slot;
        this.key = serverKey;
    }

    public void showPairingAlert(String msg) {
        fail(msg);
    }

    public void onPresence(String status, String description) {
        events.add("A " + status + " " + description);
    }

    public void onContacts(Contact[] contacts) {
        StringBuilder list = new StringBuilder("C");
        for (Contact c : contacts) {
            list.append(' ').append(c.id).append(' ').append(c.status);
        }
        events.add(list.toString());
    }

    public void onContactStatus(long from, String status, String description) {
        events.add("E " + from + " " + status + " " + description);
    }

    public void onMessage(long from, long time, String text) {
        events.add("G " + from + " " + text);
    }

    public void onCommandResult(boolean ok, String error) {
        events.add("R " + ok + " " + error);
    }

    public void onDisconnect(String reason) {
        events.add("X " + reason);
    }

    public void onContactRequest(long number) {
        events.add("Q " + number);
    }
}
