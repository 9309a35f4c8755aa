/*
 * Runs one client session with a relay server on its own thread. It opens the stream, exchanges
 * nonces in plain form, sends the login frame 'L', then reads, verifies, decrypts and dispatches
 * frames by their first byte. All writes share one lock, so the send cipher's sequence matches the
 * byte order on the wire. The first 'A' frame marks the session as logged in and starts the
 * keep-alive watchdog, and until then send drops frames. Any read or protocol error ends run, and
 * every shutdown path goes through close, which reports a reason only once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

// Polaczenie z serwerem relay: podpisane i zaszyfrowane ramki.
public final class RelayConnection implements Runnable {

    private final ConnectionFactory connector;
    private final long accountId;
    private final int slot;
    private final byte[] sharedKey;
    private final ClientListener listener;

    /**
     * Guards the handshake write and every encrypted send, so frames from the receive thread, the
     * watchdog and outside callers never interleave or get sequence numbers out of wire order.
     */
    private final Object writeLock = new Object();
    private StreamConnection connection;
    private DataInputStream in;
    private OutputStream out;
    private FrameCipher sendCipher;
    private FrameCipher receiveCipher;
    /**
     * Set once, under the instance monitor in close, and read without locking by the receive loop,
     * send and the watchdog.
     */
    private volatile boolean closed;
    private volatile boolean loggedIn;
    // Czas (System.currentTimeMillis) ostatniej odebranej ramki; sprawdza go watchdog.
    public volatile long lastReceived;
    // Ile ramek przyszlo i ile wyslano tym polaczeniem.
    public volatile int receivedCount;
    public volatile int sentCount;

    // Nasluch ramek aktualizacji B/V/X (nullable).
    public volatile UpdateListener transferListener;

    // Nasluch prosb o dodanie Q (nullable).
    public volatile AckListener ackListener;

    private volatile ContactEvents contactEvents;
    private volatile KeyEvents keyEvents;

    public RelayConnection(ConnectionFactory connector, long accountId, int slot,
                           byte[] sharedKey, ClientListener listener) {
        this.connector = connector;
        this.accountId = accountId;
        this.slot = slot;
        this.sharedKey = sharedKey;
        this.listener = listener;
    }

    public final void start() {
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * The failure reason depends on the exception type. A bad frame tag or a malformed frame
     * arrives here as an IOException carrying its own message.
     */
    public final void run() {
        String reason = "Rozłączono";
        try {
            connection = connector.openConnection();
            in = new DataInputStream(connection.input());
            out = connection.output();
            handshake();
            sendFrame(encodeFrame('L', new String[] { "2" }));
            receiveLoop();
        } catch (EOFException e) {
            reason = loggedIn ? "Serwer zamknął połączenie"
                              : "Serwer odrzucił logowanie. Sprawdź numer i kod parowania.";
        } catch (IOException e) {
            reason = e.getMessage() != null ? e.getMessage() : "Błąd połączenia";
        } catch (Throwable t) {
            reason = "Błąd: " + t;
        }
        // Every exit path ends here. If another thread already closed the session, this call
        // returns early and that earlier reason is the one reported.
        close(reason);
    }

    // Nonce klienta: 16 bajtow skrotu z czasu, licznika i liczb pseudolosowych.
    private static byte[] generateNonce() {
        byte[] nonce = new byte[24];
        long time = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            nonce[i] = (byte) (time >>> (56 - i * 8));
        }
        int counter;
        // The counter is taken under the class lock, so connections opened within the same
        // millisecond still get different seeds.
        synchronized (RelayConnection.class) {
            counter = ++nonceCounter;
        }
        long seed = time ^ ((long) counter << 32) ^ System.identityHashCode(nonce);
        Random random = new Random(seed);
        for (int i = 8; i < 24; i++) {
            nonce[i] = (byte) random.nextInt();
        }
        // The whole 24-byte buffer (8-byte time plus 16 pseudo-random bytes) is hashed before the
        // prefix is taken.
        byte[] hash = CryptoUtil.digest(nonce);
        byte[] token = new byte[16];
        System.arraycopy(hash, 0, token, 0, 16);
        return token;
    }

    /**
     * The hello body is 27 bytes: 'H', the byte 1, the 8-byte big-endian account id, one slot byte
     * and the 16-byte client nonce. The reply must be a bare 16-byte server nonce, and both
     * ciphers are built from the same nonce pair with the labels "c2s" and "s2c".
     */
    private void handshake() throws IOException {
        byte[] clientNonce = generateNonce();
        byte[] body = new byte[11 + 16];
        body[0] = 'H';
        body[1] = 1;
        for (int i = 0; i < 8; i++) {
            body[2 + i] = (byte) (accountId >>> (56 - i * 8));
        }
        // Only the low 8 bits of slot are sent.
        body[10] = (byte) slot;
        System.arraycopy(clientNonce, 0, body, 11, 16);
        synchronized (writeLock) {
            // The body length of 27 fits in one byte, so the high byte is always 0.
            out.write(0);   // dlugosc big-endian
            out.write(body.length);
            out.write(body);
            out.flush();
        }
        int length = in.readUnsignedShort();
        if (length != 16) {
            throw new IOException("Zła odpowiedź serwera");
        }
        byte[] serverNonce = new byte[16];
        in.readFully(serverNonce);
        sendCipher = new FrameCipher(sharedKey, "c2s", clientNonce, serverNonce);
        receiveCipher = new FrameCipher(sharedKey, "s2c", clientNonce, serverNonce);
    }

    /**
     * Encryption happens inside the lock, so each frame's sequence number matches its position on
     * the wire. sentCount is also only changed here.
     */
    private void sendFrame(byte[] frame) throws IOException {
        synchronized (writeLock) {
            byte[] packet = sendCipher.encryptFrame(frame);
            out.write(packet);
            out.flush();
            sentCount++;
        }
    }

    // Koduje typ ramki i liste pol tekstowych na bajty aplikacyjne (UTF-8, dlugosc 16 bit).
    public static byte[] encodeFrame(char type, String[] fields) {
        // Example: type 'L' with fields {"2"} gives the bytes 'L', 0, 1, '2'. Any field longer
        // than 65535 UTF-8 bytes is cut to its first 65535 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(type);
        for (int i = 0; i < fields.length; i++) {
            byte[] utf;
            try {
                utf = fields[i].getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                utf = new byte[0];
            }
            int length = utf.length > 65535 ? 65535 : utf.length;
            bytes.write(length >>> 8);
            bytes.write(length);
            bytes.write(utf, 0, length);
        }
        return bytes.toByteArray();
    }

    // Dekoduje pola od podanego offsetu (dlugosc 16 bit + UTF-8) - odwrotnosc encodeFrame.
    static String[] decodeFields(byte[] payload, int offset) throws IOException {
        Vector v = new Vector();
        int pos = offset;
        // An offset at or past the end yields zero fields. A length prefix or body that runs past
        // the array throws, and that ends the session. Example: bytes 0, 2, 'h', 'i' decode to
        // {"hi"}.
        while (pos < payload.length) {
            if (pos + 2 > payload.length) throw new IOException("Zła ramka");
            int length = ((payload[pos] & 0xFF) << 8) | (payload[pos + 1] & 0xFF);
            pos += 2;
            if (pos + length > payload.length) throw new IOException("Zła ramka");
            String s;
            try {
                s = new String(payload, pos, length, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                s = "";
            }
            v.addElement(s);
            pos += length;
        }
        String[] fields = new String[v.size()];
        v.copyInto(fields);
        return fields;
    }

    // Zamienia tekst szesnastkowy na bajty; null przy nieparzystej dlugosci lub zlym znaku.
    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        // Accepts both letter cases. Example: "0aFF" gives the bytes 0x0A and 0xFF, and "0g" gives
        // null.
        for (int i = 0; i < out.length; i++) {
            int hi = hexValue(hex.charAt(i * 2));
            int lo = hexValue(hex.charAt(i * 2 + 1));
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /**
     * Returns 0 for any text that is not a decimal long, including out-of-range numbers, so a
     * malformed id or time becomes 0 instead of ending the session.
     */
    private static long parseLongOrZero(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Each wire frame is a 2-byte big-endian length, the ciphertext, then a 16-byte tag. The loop
     * runs until close sets closed or a read throws.
     */
    private void receiveLoop() throws IOException {
        while (!closed) {
            int length = in.readUnsignedShort();
            // The length is rejected before the buffer is allocated.
            if (length > 8192) throw new IOException("Za duża ramka");
            byte[] cipherText = new byte[length];
            in.readFully(cipherText);
            byte[] tag = new byte[16];
            in.readFully(tag);
            byte[] frame = receiveCipher.decryptFrame(cipherText, tag);
            // Activity is recorded only after the tag has verified, so a zero-length frame still
            // counts as a sign of life for the watchdog.
            lastReceived = System.currentTimeMillis();
            receivedCount++;
            if (frame.length == 0) {
                continue;
            }
            // Fields start after the type byte. A malformed field list ends the session even for
            // frame types that are ignored below.
            String[] fields = decodeFields(frame, 1);
            switch (frame[0]) {
                // Only the first 'A' frame flips loggedIn and starts the watchdog, and later ones
                // only report presence. Missing fields default to "available" and "".
                case 'A':
                    if (!loggedIn) {
                        loggedIn = true;
                        Thread keepAlive = new Thread(new KeepAliveTask(this));
                        keepAlive.start();
                    }
                    listener.onPresence(fields.length > 0 ? fields[0] : "available",
                            fields.length > 1 ? fields[1] : "");
                    break;
                case 'B':
                    // Needs a registered listener and at least two fields: the offset, then the
                    // data as hex. Invalid hex ends the session.
                    if (fields.length >= 2 && transferListener != null) {
                        byte[] payload = hexToBytes(fields[1]);
                        if (payload == null) throw new IOException("Zła ramka z danymi");
                        transferListener.onChunk(parseLongOrZero(fields[0]), payload);
                    }
                    break;
                case 'C': {
                    // The first field is the contact count, followed by triples of id, status and
                    // description. Example: {"2","5","away","x","7","online",""} passes, because 1
                    // + 2*3 = 7 fields are present. A negative or too-large count ends the
                    // session.
                    int count = fields.length > 0 ? (int) parseLongOrZero(fields[0]) : 0;
                    if (count < 0 || 1 + count * 3 > fields.length) {
                        throw new IOException("Zła lista kontaktów");
                    }
                    Contact[] contacts = new Contact[count];
                    for (int i = 0; i < count; i++) {
                        Contact contact = new Contact();
                        contact.id = parseLongOrZero(fields[1 + i * 3]);
                        contact.status = fields[2 + i * 3];
                        contact.description = fields[3 + i * 3];
                        contacts[i] = contact;
                    }
                    listener.onContacts(contacts);
                    break;
                }
                // Ramki D, F, H, I, J, Z i k sa odbierane, ale klient ich nie obsluguje.
                case 'D':
                    break;
                case 'E':
                    if (fields.length >= 3) {
                        listener.onContactStatus(parseLongOrZero(fields[0]), fields[1], fields[2]);
                    }
                    break;
                case 'F':
                    break;
                case 'G':
                    // Fields are sender, time and text. An optional fourth field is echoed back in
                    // a 'Y' frame through send, which drops it if the session has closed.
                    if (fields.length >= 3) {
                        listener.onMessage(parseLongOrZero(fields[0]), parseLongOrZero(fields[1]), fields[2]);
                        if (fields.length >= 4) {
                            // Odsylamy potwierdzenie odbioru z identyfikatorem z czwartego pola.
                            send(encodeFrame('Y', new String[] { fields[3] }));
                        }
                    }
                    break;
                case 'H':
                    break;
                case 'I':
                    break;
                case 'J':
                    break;
                case 'Q':
                    if (fields.length > 0 && ackListener != null) {
                        ackListener.onContactRequest(parseLongOrZero(fields[0]));
                    }
                    break;
                case 'R':
                    // Success only when the first field is exactly "1". A missing error text
                    // becomes "".
                    listener.onCommandResult(fields.length > 0 && "1".equals(fields[0]),
                            fields.length > 1 ? fields[1] : "");
                    break;
                case 'V':
                    // Needs at least four fields. The description is the optional fifth field and
                    // defaults to "".
                    if (fields.length >= 4 && transferListener != null) {
                        transferListener.onUpdateAvailable(fields[0], fields[1],
                                parseLongOrZero(fields[2]), fields[3], fields.length >= 5 ? fields[4] : "");
                    }
                    break;
                case 'X':
                    if (transferListener != null) {
                        // Uses a fixed message when the frame carries no fields.
                        transferListener.onUpdateError(fields.length > 0 ? fields[0] : "Błąd aktualizacji");
                    }
                    break;
                case 'Z':
                    break;
                case 'k':
                    break;
                case 'l': {
                    // The first field counts groups of four fields. A negative count, or one that
                    // exceeds the fields present, ends the session.
                    int count = fields.length > 0 ? (int) parseLongOrZero(fields[0]) : 0;
                    if (count < 0 || 1 + count * 4 > fields.length) {
                        throw new IOException("Zła lista kluczy");
                    }
                    String[] list = new String[count * 4];
                    for (int i = 0; i < list.length; i++) {
                        list[i] = fields[1 + i];
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Silently drops frames before login and after close. A write error closes the session instead
     * of throwing, so callers only learn of it through onDisconnect.
     */
    public void send(byte[] frame) {
        if (closed || !loggedIn) {
            return;
        }
        try {
            sendFrame(frame);
        } catch (IOException e) {
            close("Błąd wysyłania: " + e.getMessage());
        }
    }

    /**
     * True only between the first 'A' frame and close.
     */
    public final boolean isReady() {
        return loggedIn && !closed;
    }

    public final void disconnect() {
        close("Rozłączono");
    }

    /**
     * The test-and-set under the monitor makes close run once across all threads. Closing the
     * stream makes a blocked read in the receive loop fail, and run's own close call then returns
     * early.
     */
    public void close(String reason) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (connection != null) {
            connection.close();
        }
        listener.onDisconnect(reason);
    }

    /**
     * Shared by all connections and only changed under the class lock in generateNonce.
     */
    private static int nonceCounter;

    /**
     * Static helpers through which KeepAliveTask reaches this connection's state and shutdown.
     */
    static boolean isClosed(RelayConnection c) { return c.closed; }
    static long getLastReceived(RelayConnection c) { return c.lastReceived; }
    static void closeWith(RelayConnection c, String reason) { c.close(reason); }
    static void sendRaw(RelayConnection c, byte[] frame) { c.send(frame); }
}
