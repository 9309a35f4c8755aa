/*
 * Zastępczy serwer pośredniczący (relay) dla Gawędki – stand-in prawdziwego serwera, którego tu nie ma.
 * Mówi protokołem z relay-protocol.md: parowanie kodem 6-cyfrowym ('P') i szyfrowane sesje ('H').
 * Kryptografia z JDK (X25519, SHA-256, HmacSHA256, AES/CTR), nie z klas projektu.
 * Stan (konta, klucze, kontakty, wiadomości) jest tylko w pamięci.
 *
 * Start: java stubs/relay/RelayStub.java [--jad target/gawedka.jad] port konto [konto...]
 */
package relay;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RelayStub {

    /** Konto GG trzymane przez serwer. */
    private static final class Account {
        final long number;
        String code;
        final Map<Integer, byte[]> keys = new HashMap<>();
        final Set<Long> contacts = new LinkedHashSet<>();
        final Set<Long> blocked = new HashSet<>();
        /** Kto prosi o dodanie tego konta. */
        final Set<Long> requests = new LinkedHashSet<>();
        /** Wiadomości czekające na 'Y': id -> pola 'G'. */
        final Map<String, String[]> waiting = new LinkedHashMap<>();
        final List<Session> online = new ArrayList<>();
        String status = "available";
        String description = "";

        Account(long number) {
            this.number = number;
        }
    }

    /** Szyfrowanie ramek jednego kierunku (FrameCipher klienta). */
    private static final class Frames {
        final SecretKeySpec encKey;
        final byte[] macKey;
        long seq;

        Frames(byte[] key, String dir, byte[] clientNonce, byte[] serverNonce) throws GeneralSecurityException {
            encKey = new SecretKeySpec(Arrays.copyOf(hmac(key, bytes(dir + "-enc"), clientNonce, serverNonce), 16), "AES");
            macKey = hmac(key, bytes(dir + "-mac"), clientNonce, serverNonce);
        }

        private byte[] crypt(byte[] data) throws GeneralSecurityException {
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec(Arrays.copyOf(be(seq, 8), 16)));
            return aes.doFinal(data);
        }

        private byte[] tag(byte[] body) throws GeneralSecurityException {
            return Arrays.copyOf(hmac(macKey, be(seq, 8), be(body.length, 2), body), 16);
        }

        byte[] seal(byte[] plain) throws GeneralSecurityException {
            byte[] body = crypt(plain);
            byte[] out = concat(be(body.length, 2), body, tag(body));
            seq++;
            return out;
        }

        byte[] open(DataInputStream in) throws IOException, GeneralSecurityException {
            byte[] body = new byte[in.readUnsignedShort()];
            byte[] tag = new byte[16];
            in.readFully(body);
            in.readFully(tag);
            if (!MessageDigest.isEqual(tag, tag(body))) {
                throw new IOException("zły znacznik ramki");
            }
            byte[] plain = crypt(body);
            seq++;
            return plain;
        }
    }

    /** Zalogowana sesja jednego telefonu. */
    private final class Session {
        final Account account;
        final OutputStream out;
        final Frames frames;

        Session(Account account, OutputStream out, Frames frames) {
            this.account = account;
            this.out = out;
            this.frames = frames;
        }

        void send(char type, String... fields) {
            sendPlain(type == 0 ? new byte[0] : frame(type, fields));
        }

        synchronized void sendPlain(byte[] plain) {
            try {
                out.write(frames.seal(plain));
                out.flush();
            } catch (IOException | GeneralSecurityException e) {
                // połączenie zamknie pętla odbioru
            }
        }
    }

    private final int port;
    private final File jad;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Set<Socket> sockets = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair identity;
    private ServerSocket server;
    private Thread acceptor;
    private int lastMessageId;

    public RelayStub(int port, File jad, long... numbers) throws GeneralSecurityException {
        this.port = port;
        this.jad = jad;
        identity = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        for (long number : numbers) {
            Account account = new Account(number);
            accounts.put(number, account);
            newCode(account);
        }
    }

    public static void main(String[] args) throws Exception {
        int at = 0;
        File jad = null;
        if (args.length > 1 && args[0].equals("--jad")) {
            jad = new File(args[1]);
            at = 2;
        }
        if (args.length < at + 2) {
            System.err.println("Użycie: java stubs/relay/RelayStub.java [--jad plik.jad] port konto [konto...]");
            System.exit(2);
        }
        long[] numbers = new long[args.length - at - 1];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Long.parseLong(args[at + 1 + i]);
        }
        RelayStub relay = new RelayStub(Integer.parseInt(args[at]), jad, numbers);
        relay.start();
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Słucha na 127.0.0.1 i obsługuje każde połączenie we własnym wątku. */
    public synchronized void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Relay na 127.0.0.1:" + port + ", odcisk serwera " + fingerprint(raw(identity)));
        ServerSocket listening = server;
        acceptor = daemon(() -> {
            try {
                while (true) {
                    Socket socket = listening.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                // zatrzymany
            }
        });
    }

    /** Zamyka gniazdo nasłuchu i wszystkie połączenia; stan kont zostaje. */
    public synchronized void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /** Bieżący kod parowania konta (ten, który serwer wypisał). */
    public synchronized String code(long number) {
        return accounts.get(number).code;
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void newCode(Account account) {
        account.code = String.format("%06d", random.nextInt(1000000));
        System.out.println("Konto " + account.number + ": kod parowania " + account.code);
    }

    private void serve(Socket socket) {
        synchronized (this) {
            sockets.add(socket);
        }
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] hello = new byte[in.readUnsignedShort()];
            in.readFully(hello);
            if (hello.length == 34 && hello[0] == 'P' && hello[1] == 1) {
                pair(Arrays.copyOfRange(hello, 2, 34), in, out);
            } else if (hello.length == 27 && hello[0] == 'H' && hello[1] == 1) {
                session(hello, in, out);
            }
        } catch (IOException | GeneralSecurityException e) {
            // klient się rozłączył albo ramka się nie zgadza: połączenie zamknięte
        } finally {
            synchronized (this) {
                sockets.remove(socket);
            }
        }
    }

    private void pair(byte[] clientPublic, DataInputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        KeyPair fresh = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        byte[] identityPublic = raw(identity);
        byte[] sessionPublic = raw(fresh);
        out.write(concat(be(64, 2), identityPublic, sessionPublic));
        out.flush();
        byte[] key = MessageDigest.getInstance("SHA-256").digest(concat(bytes("ggm-pair-v1"),
                agree(identity.getPrivate(), clientPublic), agree(fresh.getPrivate(), clientPublic),
                clientPublic, identityPublic, sessionPublic));
        Frames receive = new Frames(key, "c2s", clientPublic, sessionPublic);
        Frames send = new Frames(key, "s2c", clientPublic, sessionPublic);
        byte[] request = receive.open(in);
        String[] fields = fields(request);
        byte[] answer;
        synchronized (this) {
            Account account = null;
            for (Account a : accounts.values()) {
                if (request.length > 0 && request[0] == 'Q' && fields.length > 0 && a.code.equals(fields[0])) {
                    account = a;
                }
            }
            if (account == null) {
                answer = frame('R', "0", "Nieznany albo zużyty kod parowania.");
            } else {
                int slot = account.keys.size() % 9 + 1;
                byte[] sessionKey = new byte[32];
                random.nextBytes(sessionKey);
                account.keys.put(slot, sessionKey);
                newCode(account);
                answer = frame('K', Integer.toString(slot), hex(sessionKey), Long.toString(account.number));
            }
        }
        out.write(send.seal(answer));
        out.flush();
    }

    private void session(byte[] hello, DataInputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        long number = new BigInteger(1, Arrays.copyOfRange(hello, 2, 10)).longValue();
        byte[] clientNonce = Arrays.copyOfRange(hello, 11, 27);
        Account account;
        byte[] key;
        synchronized (this) {
            account = accounts.get(number);
            key = account == null ? null : account.keys.get(hello[10] & 0xff);
        }
        if (key == null) {
            return;
        }
        byte[] serverNonce = new byte[16];
        random.nextBytes(serverNonce);
        out.write(concat(be(16, 2), serverNonce));
        out.flush();
        Frames receive = new Frames(key, "c2s", clientNonce, serverNonce);
        byte[] login = receive.open(in);
        if (login.length == 0 || login[0] != 'L') {
            return;
        }
        Session session = new Session(account, out, new Frames(key, "s2c", clientNonce, serverNonce));
        login(session);
        try {
            while (true) {
                byte[] frame = receive.open(in);
                if (frame.length > 0) {
                    handle(session, (char) frame[0], fields(frame));
                }
            }
        } finally {
            synchronized (this) {
                account.online.remove(session);
                notifyWatchers(account);
            }
        }
    }

    private synchronized void login(Session session) {
        Account account = session.account;
        account.online.add(session);
        session.send('A', account.status, account.description);
        session.send('C', contactList(account));
        notifyWatchers(account);
        for (Long asker : account.requests) {
            session.send('Q', asker.toString());
        }
        for (String[] message : account.waiting.values()) {
            session.send('G', message);
        }
    }

    /** Nowsza wersja z serwowanego JAD-a: 'V' [opis, wersja, rozmiar JAR-a, jego SHA-256, błąd]. */
    private void announceVersion(Session session) {
        try {
            Map<String, String> keys = new HashMap<>();
            for (String line : Files.readAllLines(jad.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    keys.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            byte[] jar = Files.readAllBytes(new File(jad.getAbsoluteFile().getParentFile(), keys.get("MIDlet-Jar-URL")).toPath());
            session.send('V', "", keys.get("MIDlet-Version"), Integer.toString(jar.length), hex(sha256(jar)), "");
        } catch (IOException | GeneralSecurityException e) {
            System.err.println("Nie można odczytać " + jad + ": " + e);
        }
    }

    /** Ramka klienta po zalogowaniu (relay-protocol.md). */
    private synchronized void handle(Session session, char type, String[] f) {
        Account account = session.account;
        Account other = f.length > 0 ? accounts.get(parse(f[0])) : null;
        String from = Long.toString(account.number);
        switch (type) {
            case 'P':
                session.send((char) 0);
                break;
            case 'M':
                if (other == null || f.length < 2) {
                    session.send('R', "0", "Nie ma takiego numeru na serwerze.");
                } else if (other.blocked.contains(account.number)) {
                    session.send('R', "0", "Odbiorca nie przyjmuje wiadomości.");
                } else {
                    String[] message = {from, Long.toString(System.currentTimeMillis() / 1000), f[1],
                            Integer.toString(++lastMessageId)};
                    other.waiting.put(message[3], message);
                    for (Session s : other.online) {
                        s.send('G', message);
                    }
                }
                break;
            case 'S':
                if (f.length >= 2) {
                    account.status = f[0];
                    account.description = f[1];
                    for (Session s : account.online) {
                        s.send('A', f[0], f[1]);
                    }
                    notifyWatchers(account);
                }
                break;
            case 'A':
                if (f.length > 0 && parse(f[0]) > 0) {
                    if (other != null && other.blocked.contains(account.number)) {
                        session.send('R', "0", "Ten numer nie przyjmuje zaproszeń.");
                        break;
                    }
                    account.contacts.add(parse(f[0]));
                    if (other != null && other != account) {
                        other.requests.add(account.number);
                        for (Session s : other.online) {
                            s.send('Q', from);
                        }
                    }
                }
                break;
            case 'T':
                session.send('C', contactList(account));
                break;
            case 'D':
                if (f.length > 0) {
                    account.contacts.remove(parse(f[0]));
                }
                break;
            case 'N':
            case 'O':
            case 'K':
                if (f.length > 0 && account.requests.remove(parse(f[0]))) {
                    if (type == 'N') {
                        account.contacts.add(parse(f[0]));
                        for (Session s : account.online) {
                            s.send('C', contactList(account));
                        }
                    } else if (type == 'K') {
                        account.blocked.add(parse(f[0]));
                    }
                }
                break;
            case 'Y':
                if (f.length > 0) {
                    account.waiting.remove(f[0]);
                }
                break;
            case 'U':
                // Klient J2ME: ogłoś wersję z serwowanego JAD-a.
                if (jad != null && f.length > 0 && f[0].equals("j2me")) {
                    announceVersion(session);
                }
                break;
            default:
                break;
        }
    }

    /** Status widziany przez innych: niewidoczny i bez sesji to niedostępny. */
    private String[] shown(long number) {
        Account a = accounts.get(number);
        if (a == null || a.online.isEmpty() || a.status.equals("invisible")) {
            return new String[] {"offline", ""};
        }
        return new String[] {a.status, a.description};
    }

    private String[] contactList(Account account) {
        List<String> fields = new ArrayList<>();
        fields.add(Integer.toString(account.contacts.size()));
        for (Long number : account.contacts) {
            String[] status = shown(number);
            fields.add(number.toString());
            fields.add(status[0]);
            fields.add(status[1]);
        }
        return fields.toArray(new String[0]);
    }

    /** 'E' do zalogowanych kont, które mają to konto na liście. */
    private void notifyWatchers(Account account) {
        String[] status = shown(account.number);
        for (Account watcher : accounts.values()) {
            if (watcher.contacts.contains(account.number)) {
                for (Session s : watcher.online) {
                    s.send('E', Long.toString(account.number), status[0], status[1]);
                }
            }
        }
    }

    private static long parse(String number) {
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // --- ramki i kryptografia ---

    static byte[] frame(char type, String... fields) {
        byte[] out = {(byte) type};
        for (String field : fields) {
            byte[] utf = field.getBytes(StandardCharsets.UTF_8);
            out = concat(out, be(utf.length, 2), utf);
        }
        return out;
    }

    static String[] fields(byte[] frame) throws IOException {
        List<String> out = new ArrayList<>();
        int pos = 1;
        while (pos < frame.length) {
            if (pos + 2 > frame.length) {
                throw new IOException("zła ramka");
            }
            int length = ((frame[pos] & 0xff) << 8) | (frame[pos + 1] & 0xff);
            pos += 2;
            if (pos + length > frame.length) {
                throw new IOException("zła ramka");
            }
            out.add(new String(frame, pos, length, StandardCharsets.UTF_8));
            pos += length;
        }
        return out.toArray(new String[0]);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(concat(parts));
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** Publiczny klucz X25519 jako 32 bajty little-endian. */
    private static byte[] raw(KeyPair pair) {
        byte[] big = ((XECPublicKey) pair.getPublic()).getU().toByteArray();
        byte[] out = new byte[32];
        for (int i = 0; i < 32 && i < big.length; i++) {
            out[i] = big[big.length - 1 - i];
        }
        return out;
    }

    private static byte[] agree(PrivateKey own, byte[] peer) throws GeneralSecurityException {
        byte[] big = new byte[32];
        for (int i = 0; i < 32; i++) {
            big[i] = peer[31 - i];
        }
        big[0] &= 0x7f;
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(own);
        agreement.doPhase(KeyFactory.getInstance("X25519").generatePublic(
                new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, big))), true);
        return agreement.generateSecret();
    }

    /** Odcisk klucza jak w PairingSession: 12 znaków base32 z SHA-256, w grupach po 4. */
    static String fingerprint(byte[] key) {
        try {
            long bits = new BigInteger(1, Arrays.copyOf(sha256(key), 8)).longValue();
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                if (i > 0 && i % 4 == 0) {
                    out.append('-');
                }
                out.append("0123456789ABCDEFGHJKMNPQRSTVWXYZ".charAt((int) (bits >>> (59 - 5 * i) & 31)));
            }
            return out.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] be(long value, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (value >>> (8 * (length - 1 - i)));
        }
        return out;
    }

    private static byte[] bytes(String ascii) {
        return ascii.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
