/*
 * Runs a MIDP chat client that talks to a relay server, from pairing through the contact list to
 * chats and reconnects. The setup form either logs in with keys stored in the record store or
 * starts pairing with a new 6-digit code. Pairing first shows the entropy canvas while a seed is
 * collected, then runs a PairingSession thread, and the two sides exchange a yes/no answer through
 * pairingResult under lock. Session callbacks arrive off the UI thread and are wrapped in
 * IncomingEventHandler objects, which Display.callSerially runs in order on the UI thread. Static
 * accessors that take the midlet let those handlers read and change its private state, and
 * handleDisconnect decides between a delayed reconnect and a return to setup.
 */
package gg;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AckListener;
import unnamed.ClientListener;
import unnamed.Contact;
import unnamed.DelayedAction;
import unnamed.IncomingEventHandler;
import unnamed.KeyEntropyCanvas;
import unnamed.LabelTaskFactory;
import unnamed.MessageLog;
import unnamed.PairingCallback;
import unnamed.PairingSession;
import unnamed.RelayConnection;
import unnamed.SeedCollectTask;
import unnamed.SeedGenerator;
import unnamed.StreamConnection;
import unnamed.TextTaskFactory;
import unnamed.UpdateChecker;
import unnamed.UpdateListener;

/**
 * Aplikacja J2ME - klient GG przez serwer pośredniczący. Połączenie i ramki
 * obsługuje RelayConnection; ta klasa ma ekrany i okablowanie.
 */
public class GGMidlet extends MIDlet implements AckListener, ClientListener, UpdateListener, CommandListener {

    /**
     * Parallel arrays: entry n of statusKeys matches entry n of statusLabels. statusLabel depends
     * on this, and so does the status list, whose selected index is used directly as an index into
     * statusKeys.
     */
    private static final String[] statusKeys = {"available", "away", "busy", "invisible"};
    private static final String[] statusLabels = {"Dostępny", "Zaraz wracam", "Zajęty", "Niewidoczny"};

    /**
     * Stays null until the first startApp. startApp checks it so that resuming after pauseApp does
     * not rebuild the setup form or connect again.
     */
    private Display display;
    private RelayConnection session;
    /**
     * Set on exit, on cancelling a connection and on disconnect, and cleared again by
     * startSession. Other classes read it through isClosing.
     */
    private boolean shuttingDown;
    private boolean soundEnabled = true;
    /** Własny status i opis. */
    private String status = "available";
    private String statusDescription = "";
    /**
     * Holds the status chosen in the status list until the description box is confirmed. Only OK
     * copies it into status, so Back leaves the old status in place.
     */
    private String pendingStatus;
    /** Listy wszystkich kontaktów i czatów według numeru UIN. */
    private final Hashtable contacts = new Hashtable();
    /**
     * Chats keyed by Long UIN. getChat creates them on demand, and startSession clears them
     * together with contacts, which also throws away old unread counts.
     */
    private final Hashtable chats = new Hashtable();
    /** Kolejność listy kontaktów (status, potem numer); indeks -> UIN. */
    private final Vector sortedContactIds = new Vector();
    /**
     * The chat whose form is on screen. commandAction matches its form to route Send and Back, and
     * handleDisconnect uses it to pick the screen that sits under its alert.
     */
    private MessageLog activeChat;
    /** Diagnostyka widoczna w oknie Stan połączenia. */
    private int messagesReceived;
    /**
     * These counters change only through incrementMessagesReceived and
     * incrementMessagesInChatWindow, and they are shown only on the connection info screen.
     */
    private int messagesInChatWindow;
    private String lastNotice = "";
    private String newVersion = "";
    private boolean initialSyncDone;
    private String lastError = "";

    private Form setupForm;
    private Form connectingForm;
    private TextField serverField;
    private TextField codeField;
    /**
     * Built once, on the first showContactList, and reused after that. refreshContactList and
     * selectedContactId do nothing useful while it is still null.
     */
    private List contactList;
    private List statusList;
    private List requestList;
    /**
     * The UIN the request list is asking about. advanceRequests copies it from the head of
     * pendingRequests, and commandAction removes that same UIN from the queue after the user
     * answers.
     */
    private long pendingRequestUin;
    private final Vector pendingRequests = new Vector();
    private TextBox descriptionBox;
    private TextBox addContactBox;
    /**
     * Status icons cached by status string, so statusIcon draws each one only once.
     */
    private final Hashtable icons = new Hashtable();
    private final Command connectCommand = new Command("Połącz", Command.OK, 1);
    private final Command exitCommand = new Command("Wyjście", Command.EXIT, 2);
    private final Command cancelCommand = new Command("Anuluj", Command.CANCEL, 1);
    private final Command chatCommand = new Command("Rozmowa", Command.ITEM, 1);
    private final Command addContactCommand = new Command("Dodaj numer", Command.SCREEN, 2);
    private final Command removeContactCommand = new Command("Usuń", Command.SCREEN, 3);
    private final Command statusCommand = new Command("Status", Command.SCREEN, 4);
    private final Command soundCommand = new Command("Dźwięk wł./wył.", Command.SCREEN, 5);
    private final Command disconnectCommand = new Command("Rozłącz", Command.EXIT, 6);
    private final Command sendCommand = new Command("Wyślij", Command.OK, 1);
    private final Command backCommand = new Command("Wstecz", Command.BACK, 2);
    private final Command okCommand = new Command("OK", Command.OK, 1);
    private final Command yesCommand = new Command("Tak", Command.OK, 1);
    private final Command noCommand = new Command("Nie", Command.CANCEL, 2);
    private final Command serverCommand = new Command("Serwer…", Command.SCREEN, 3);
    private final Command forgetPairingCommand = new Command("Zapomnij parowanie", Command.SCREEN, 4);
    private final Command connectionInfoCommand = new Command("Stan połączenia", Command.SCREEN, 5);
    /** UIN rozmowy do otwarcia z JAD "GG-OpenChat"; 0 = brak. */
    private long openChatId;
    private Form connectionInfoForm;
    /**
     * Set when the remove confirmation opens and cleared after any answer. The generic Alert
     * branch of commandAction removes a contact only while this is non-null.
     */
    private Long contactToRemove;
    /**
     * [server, uin, phone, idx, klucze_hex, odcisk] — server pusty, gdy trzeba
     * go wpisać.
     */
    private String[] savedConfig = {"", "", "", "", "", ""};
    /** Domyślny serwer z JAD "GG-Server"; pusty = pytaj o adres. */
    private String defaultServer = "";
    private TextBox serverBox;
    private SeedGenerator seedGenerator;
    private KeyEntropyCanvas entropyCanvas;
    /**
     * Kept so that Cancel on the connecting form can flag the running pairing task, close its
     * connection and drop it.
     */
    private PairingSession pairingTask;
    /**
     * The pairing confirmation alert, installed through setAlert. commandAction recognises it by
     * identity, before the generic Alert branch, and turns Yes or No into pairingResult.
     */
    private Alert alert;
    private Gauge progressGauge;

    /**
     * Guards the pairingResult handshake between the UI thread and the pairing thread. Every write
     * to pairingResult in commandAction happens inside synchronized(lock) and is followed by
     * notifyAll.
     */
    private final Object lock = new Object();

    /** 0=oczekuje, 1=TAK, 2=NIE */
    private int pairingResult;
    /** Dane wpisane do parowania: pełny adres serwera, host i kod. */
    private String login, host, pairingCode;
    /** Port parowania, port sesji, ponowne połączenia i odrzucone logowania. */
    private int port, connectedPort, reconnectCount, failedLogins;
    /**
     * The credentials of the current session. openSession reuses them unchanged on every
     * reconnect.
     */
    private long uin;
    private byte[] key;
    /** Stan sieci/sesji */
    private String connectedHost;
    private int phoneNumber;
    /** Trwa ponowne łączenie / wolno łączyć ponownie. */
    private boolean reconnecting, reconnectEnabled;

    protected void startApp() {
        // startApp is called again after a pause. A non-null display means setup has already run,
        // so the current screen is left as it is.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        buildSetupForm();
        display.setCurrent(setupForm);
        String openChat = getAppProperty("GG-OpenChat");
        if (openChat != null) {
            try {
                // A value that is not a number leaves openChatId at 0, which means no chat is
                // opened.
                openChatId = Long.parseLong(openChat);
            } catch (NumberFormatException ignored) {
            }
        }
        // Automatyczne połączenie, gdy JAD o to prosi.
        if ("1".equals(getAppProperty("GG-AutoConnect"))) {
            // Runs with the form's initial values. A code preset from GG-Code starts pairing,
            // while an empty code falls back to the stored keys when they exist.
            connectFromSetup();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Set before the session is closed, so anything that checks isClosing during the close
        // sees the shutdown.
        shuttingDown = true;
        if (session != null) {
            session.close("Rozłączono");
        }
    }

    private String getServerAddress() {
        // A saved server takes precedence over the GG-Server default. When both are empty,
        // buildSetupForm adds a field where the address can be typed.
        if (savedConfig[0].length() > 0) {
            return savedConfig[0];
        }
        return defaultServer;
    }

    private boolean isPaired() {
        // Paired means the keys field is exactly 64 hex characters, which is 32 bytes and matches
        // the length check in connectFromSetup, and the UIN field is not empty.
        return savedConfig[4].length() == 64 && savedConfig[1].length() > 0;
    }

    private void buildSetupForm() {
        // Reads the record store again on every call, so after forgetting the pairing or changing
        // the server the form matches what was stored.
        savedConfig = loadConfig();
        String prop = getAppProperty("GG-Server");
        defaultServer = prop != null ? prop.trim() : "";
        String presetCode = getAppProperty("GG-Code");

        boolean paired = isPaired();
        setupForm = new Form("Gawędka");

        String version = getAppProperty("MIDlet-Version");
        setupForm.append(new StringItem(null, "Wersja " + (version != null ? version : "?") + "\n"));

        setupForm.append(new StringItem(null, paired
                ? "Telefon sparowany. Wybierz Połącz.\n"
                : "Wpisz 6-cyfrowy kod z panelu na stronie serwera lub z klienta Windows.\n"));

        // Reset because connectFromSetup treats a non-null serverField as the signal to use the
        // typed address instead of the stored one.
        serverField = null;
        if (getServerAddress().length() == 0) {
            // Pole adresu tylko wtedy, gdy nie ma zapisanego ani domyślnego serwera.
            serverField = new TextField("Serwer (adres:port)", "", 60, TextField.URL);
            setupForm.append(serverField);
        }
        // Po parowaniu pole zostaje jako awaryjne przeparowanie nowym kodem,
        // ale puste pole oznacza: zachowaj zapisane klucze i połącz się normalnie.
        codeField = new TextField(paired ? "Nowy kod (puste = zapisane parowanie)" : "Kod (6 cyfr)",
                presetCode != null ? presetCode : "", 8, TextField.NON_PREDICTIVE | TextField.NUMERIC);
        // Holds up to 8 characters. connectFromSetup strips spaces and hyphens before it requires
        // exactly 6 digits.
        setupForm.append(codeField);
        setupForm.addCommand(connectCommand);
        setupForm.addCommand(serverCommand);
        if (paired) {
            // The forget command is offered only when isPaired held at the moment the form was
            // built.
            setupForm.addCommand(forgetPairingCommand);
        }
        setupForm.addCommand(exitCommand);
        setupForm.setCommandListener(this);
    }

    /**
     * Accepts exactly six ASCII digits. For example, "1234567" fails on length and "12345a" fails
     * at index 5.
     */
    private static boolean isValidCode(String code) {
        if (code.length() != 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            char c = code.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes only spaces and hyphens, so "123-456" and "12 34 56" both become "123456". Any other
     * character is kept and then rejected by isValidCode.
     */
    private static String stripSeparators(String code) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c != ' ' && c != '-') {
                out.append(c);
            }
        }
        return out.toString();
    }

    private void connectFromSetup() {
        // Parsuj serwer i kod (spacje i myslniki wolno wpisac).
        String server = serverField != null ? serverField.getString().trim() : getServerAddress();
        String h = server;
        int p = 8444;
        // Splits at the last colon, so "host:9000" gives host "host" and port 9000. With no colon
        // the whole string is the host and the port stays 8444. A colon at index 0 is not treated
        // as a separator.
        int colon = server.lastIndexOf(':');
        if (colon > 0) {
            h = server.substring(0, colon);
            try {
                p = Integer.parseInt(server.substring(colon + 1));
            } catch (NumberFormatException e) {
                // A port that is not a number, such as "host:abc", stops here with an alert and
                // nothing is started.
                showAlert("Błąd", "Zły port serwera.", setupForm);
                return;
            }
        }
        // Catches an empty address, which happens when there is no field and no saved or default
        // server.
        if (h.length() == 0) {
            showAlert("Błąd", "Podaj adres serwera.", setupForm);
            return;
        }

        String code = stripSeparators(codeField.getString().trim());
        if (code.length() == 0) {
            // Pusty kod: połącz się z zapisanymi kluczami.
            byte[] storedKeys = PairingSession.hexToBytes(savedConfig[4]);
            if (storedKeys != null && storedKeys.length == 32 && savedConfig[1].length() > 0) {
                long storedUin = 0;
                int storedPhone = 1;
                // Both values are parsed in one try block. If the UIN parses but the phone index
                // does not, the phone stays 1. If the UIN fails, storedUin stays 0 and the code
                // falls through to the alert.
                try {
                    storedUin = Long.parseLong(savedConfig[1]);
                    storedPhone = Integer.parseInt(savedConfig[3]);
                } catch (NumberFormatException ignored) {
                }
                if (storedUin > 0) {
                    startSession(h, p, storedUin, storedPhone, storedKeys);
                    return;
                }
            }
            showAlert("Brak kodu", "Wpisz 6-cyfrowy kod z panelu na stronie serwera lub z klienta Windows.", setupForm);
            return;
        }
        if (!isValidCode(code)) {
            showAlert("Błąd", "Kod ma mieć dokładnie 6 cyfr.", setupForm);
            return;
        }
        // Nowy kod oznacza wyraźne parowanie, także na tym samym serwerze.
        login = server;
        host = h;
        port = p;
        pairingCode = code;
        startPairing();
    }

    private void showConnecting(String title, String text) {
        // Builds a new form and gauge on every call. commandAction finds the Cancel command by the
        // identity of connectingForm, so the latest one is always the one that counts.
        connectingForm = new Form(title);
        progressGauge = new Gauge(text, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        connectingForm.append(progressGauge);
        connectingForm.addCommand(cancelCommand);
        connectingForm.setCommandListener(this);
        display.setCurrent(connectingForm);
    }

    private void startSession(String h, int p, long u, int ph, byte[] k) {
        showConnecting("Łączenie", "Łączenie z serwerem…");
        // Resets all reconnect bookkeeping. reconnectEnabled stays false until setReconnectEnabled
        // is called, and clearing shuttingDown undoes an earlier cancel or disconnect. Contacts
        // and chats are emptied before the new session fills them.
        connectedHost = h;
        connectedPort = p;
        uin = u;
        phoneNumber = ph;
        key = k;
        shuttingDown = false;
        reconnecting = false;
        reconnectEnabled = false;
        reconnectCount = 0;
        failedLogins = 0;
        contacts.clear();
        chats.clear();
        openSession();
    }

    /** Otwiera sesję zalogowaną z kluczami z pamięci (start i automatyczne łączenie). */
    private void openSession() {
        // Each call builds a new RelayConnection from connectedHost, connectedPort and the stored
        // credentials, and replaces the session reference. The listeners are set before start so
        // they are in place when the connection begins to run.
        session = new RelayConnection(new LabelTaskFactory(this, connectedHost, connectedPort), uin, phoneNumber, key, this);
        session.transferListener = this;
        session.ackListener = this;
        session.start();
    }

    /** Zbiera entropię seedu, a potem parowanie+logowanie idą w wątku PairingSession. */
    private void startPairing() {
        // Each pairing attempt gets a fresh SeedGenerator. startPairingSession later reads the
        // seed from this same instance, so it must not be replaced while the canvas is on screen.
        seedGenerator = new SeedGenerator();
        new Thread(new SeedCollectTask(this)).start();
        entropyCanvas = new KeyEntropyCanvas(this);
        display.setCurrent(entropyCanvas);
    }

    // ===========================================================
    //  Zapisana konfiguracja
    //  Zapis: server \n uin \n phone \n idx \n klucze_hex \n odcisk (UTF-8)
    //  Parsowanie ogranicznikiem - UIN jest liczba, wiec bezpieczne.
    // ===========================================================

    private static String[] loadConfig() {
        // Splits record 1 on '\n' into at most six fields. The sixth field takes the rest of the
        // text, and missing fields stay "". For example, "h:1\n42" gives ["h:1", "42", "", "", "",
        // ""]. The first pass takes "h:1", and the second finds no newline, takes "42" and stops.
        String[] res = {"", "", "", "", "", ""};
        RecordStore rs = null;
        try {
            // The create flag makes an empty store on first run, and an empty store yields six
            // empty fields.
            rs = RecordStore.openRecordStore("gg_cfg", true);
            if (rs.getNumRecords() > 0) {
                String all = new String(rs.getRecord(1), "UTF-8");
                int start = 0;
                for (int i = 0; i < 6 && start <= all.length(); i++) {
                    int end = all.indexOf('\n', start);
                    if (end < 0 || i == 5) {
                        res[i] = all.substring(start);
                        break;
                    }
                    res[i] = all.substring(start, end);
                    start = end + 1;
                }
            }
        } catch (Exception e) {
            // brak/uszkodzony zapis - zostawiamy puste
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return res;
    }

    private static void saveConfig(String server, String uin, String phone, String idx, String keysHex, String fingerprint) {
        RecordStore rs = null;
        try {
            // Fields are joined with '\n', so no field may contain a newline, or loadConfig would
            // shift the fields after it.
            String all = server + "\n" + uin + "\n" + phone + "\n" + idx + "\n" + keysHex + "\n" + fingerprint;
            byte[] data = all.getBytes("UTF-8");
            rs = RecordStore.openRecordStore("gg_cfg", true);
            // The first save adds the only record, which gets ID 1 in a new store. Later saves
            // overwrite record 1, which is the record loadConfig reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // nieudany zapis - ignorujemy
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // ===========================================================
    //  Lista kontaktow
    // ===========================================================

    /** 12x12 kolorowa kropka statusu. */
    private Image statusIcon(String status) {
        Image cached = (Image) icons.get(status);
        if (cached != null) {
            return cached;
        }
        // Any status not listed, such as "offline", falls through to the default fill colour.
        int color;
        if ("available".equals(status)) {
            color = 0x30B930;
        } else if ("away".equals(status)) {
            color = 0xFAB414;
        } else if ("busy".equals(status)) {
            color = 0xE03028;
        } else if ("invisible".equals(status)) {
            color = 0x96AACD;
        } else {
            color = 0xA8A8A8;
        }
        // Draws on a mutable 12x12 image: a white background, a filled disc, then an outline.
        // drawArc covers width+1 pixels, so 11 is enough to reach the edge.
        Image img = Image.createImage(12, 12);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 12, 12);
        g.setColor(color);
        g.fillArc(0, 0, 12, 12, 0, 360);
        g.setColor(0x404040);
        g.drawArc(0, 0, 11, 11, 0, 360);
        // Biały znak na kropce dla statusów Zajęty i Zaraz wracam.
        g.setColor(0xFFFFFF);
        // Busy gets a horizontal bar, and away gets two strokes drawn out from the centre.
        if ("busy".equals(status)) {
            g.fillRect(3, 5, 6, 2);
        } else if ("away".equals(status)) {
            g.drawLine(6, 6, 6, 3);
            g.drawLine(6, 6, 9, 6);
        }
        icons.put(status, img);
        return img;
    }

    /** Kolejność statusu przy sortowaniu (Dostępny przed Zajętym itd.). */
    private static int statusIndex(String status) {
        // The sort order is available 0, busy 1, away 2, and 3 for everything else, including
        // invisible and offline. This differs from the order of statusKeys.
        if ("available".equals(status)) {
            return 0;
        }
        if ("busy".equals(status)) {
            return 1;
        }
        if ("away".equals(status)) {
            return 2;
        }
        return 3;
    }

    private void showContactList() {
        if (contactList == null) {
            contactList = new List("Gawędka", Choice.IMPLICIT);
            contactList.setSelectCommand(chatCommand);
            contactList.addCommand(addContactCommand);
            contactList.addCommand(removeContactCommand);
            contactList.addCommand(statusCommand);
            contactList.addCommand(soundCommand);
            contactList.addCommand(connectionInfoCommand);
            contactList.addCommand(disconnectCommand);
            contactList.setCommandListener(this);
        }
        refreshContactList();
        display.setCurrent(contactList);
    }

    private void refreshContactList() {
        if (contactList == null) {
            return;
        }
        // The selection is remembered by UIN rather than by row, because the rebuild may move the
        // contact to a different row.
        Long selected = selectedContactId();
        sortedContactIds.removeAllElements();
        // Insertion sort: each contact is placed before the first entry that ranks after it. For
        // example, if the list holds busy 5 and an available 9 arrives, statusOrder is 0-1=-1, so
        // 9 goes to index 0. With equal status, 3 goes before 5. The result does not depend on
        // Hashtable order.
        Enumeration e = contacts.keys();
        while (e.hasMoreElements()) {
            Long id = (Long) e.nextElement();
            Contact c = (Contact) contacts.get(id);
            int n = 0;
            while (n < sortedContactIds.size()) {
                Long otherId = (Long) sortedContactIds.elementAt(n);
                Contact other = (Contact) contacts.get(otherId);
                int statusOrder = statusIndex(c.status) - statusIndex(other.status);
                // Przy równym statusie rosnąco po numerze.
                if (statusOrder < 0 || (statusOrder == 0 && c.id < other.id)) {
                    break;
                }
                n++;
            }
            sortedContactIds.insertElementAt(id, n);
        }
        // Rows are appended in the same order as sortedContactIds, so list row n matches vector
        // index n. selectedContactId relies on this.
        contactList.deleteAll();
        int online = 0;
        for (int n = 0; n < sortedContactIds.size(); n++) {
            Long id = (Long) sortedContactIds.elementAt(n);
            Contact c = (Contact) contacts.get(id);
            // Every status except "offline", invisible included, counts as online for the count in
            // the title.
            boolean isOnline = !"offline".equals(c.status);
            if (isOnline) {
                online++;
            }
            MessageLog chat = (MessageLog) chats.get(id);
            StringBuffer label = new StringBuffer();
            // A label such as "(2) 12345 - text" shows the unread count first. The description is
            // added only for contacts that are online.
            if (chat != null && chat.unread > 0) {
                label.append('(').append(chat.unread).append(") ");
            }
            label.append(c.id);
            if (isOnline && c.description.length() > 0) {
                label.append(" - ").append(c.description);
            }
            contactList.append(label.toString(), statusIcon(c.status));
            if (selected != null && selected.equals(id)) {
                contactList.setSelectedIndex(n, true);
            }
        }
        // While reconnecting, the title shows the reconnect text instead of the own status,
        // followed by online/total, for example "Dostępny 3/10".
        String title = reconnecting ? "łączenie…" : statusLabel(status);
        contactList.setTitle(title + " " + online + "/" + sortedContactIds.size());
    }

    private static String statusLabel(String status) {
        for (int n = 0; n < statusKeys.length; n++) {
            if (statusKeys[n].equals(status)) {
                return statusLabels[n];
            }
        }
        // An unknown status key falls back to the first label.
        return statusLabels[0];
    }

    /** Kontakt pod kursorem listy. */
    private Long selectedContactId() {
        if (contactList == null) {
            return null;
        }
        int index = contactList.getSelectedIndex();
        // getSelectedIndex returns -1 for an empty list, and the upper bound check guards against
        // the list and the vector being out of step.
        if (index < 0 || index >= sortedContactIds.size()) {
            return null;
        }
        return (Long) sortedContactIds.elementAt(index);
    }

    /** Godzina naszą strefą, HH:MM - J2ME nie ma formatowania dat. */
    private static String formatClock(long epochSeconds) {
        try {
            // Uses the default time zone of the Calendar and pads with zeros, so 9 h 5 min becomes
            // "09:05". Any Throwable gives an empty string.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(new java.util.Date(epochSeconds * 1000L));
            int h = cal.get(Calendar.HOUR_OF_DAY);
            int m = cal.get(Calendar.MINUTE);
            return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
        } catch (Throwable t) {
            return "";
        }
    }

    private MessageLog getChat(long id) {
        // Creates the chat on first use and stores it, so each UIN keeps one MessageLog until the
        // next startSession.
        Long key = new Long(id);
        MessageLog chat = (MessageLog) chats.get(key);
        if (chat == null) {
            chat = new MessageLog(this, id);
            chats.put(key, chat);
        }
        return chat;
    }

    private void openChat(long id) {
        MessageLog chat = getChat(id);
        // Unread is cleared before the refresh so that the "(n)" prefix disappears from the list
        // straight away. Focus then moves to the input field.
        chat.unread = 0;
        activeChat = chat;
        refreshContactList();
        display.setCurrent(chat.form);
        display.setCurrentItem(chat.input);
    }

    private void sendMessage() {
        MessageLog chat = activeChat;
        if (chat == null) {
            return;
        }
        // Trimmed text is sent, and a blank message is ignored.
        String text = chat.input.getString().trim();
        if (text.length() == 0) {
            return;
        }
        // Wiadomosc jest wysylana tylko przy zywym polaczeniu.
        if (session != null && session.isReady()) {
            // The message goes out as an 'M' frame with the peer UIN and the text, and is then
            // echoed locally with the current time in seconds. The input is cleared only on this
            // path, so text that could not be sent stays in the field.
            session.send(RelayConnection.encodeFrame('M', new String[]{Long.toString(chat.peerId), text}));
            chat.addMessage("Ja", text, System.currentTimeMillis() / 1000);
            chat.input.setString("");
            display.setCurrentItem(chat.input);
        } else {
            showAlert("Brak połączenia", "Wiadomość NIE została wysłana. Aplikacja łączy się ponownie, spróbuj za chwilę.", chat.form);
        }
    }

    private void showStatusList() {
        // Rebuilt on each call in statusKeys order, so the selected index maps straight back to a
        // status key.
        statusList = new List("Status", Choice.IMPLICIT);
        for (int n = 0; n < statusKeys.length; n++) {
            statusList.append(statusLabels[n], statusIcon(statusKeys[n]));
        }
        statusList.addCommand(backCommand);
        statusList.setCommandListener(this);
        display.setCurrent(statusList);
    }

    // ===========================================================
    //  CommandListener
    // ===========================================================

    public void commandAction(Command c, Displayable d) {
        // Dispatch is first on which screen sent the command, then on the command. The d == alert
        // test comes before the generic instanceof Alert branch, which keeps the pairing alert
        // apart from the remove confirmation.
        if (d == setupForm) {
            if (c == connectCommand) {
                connectFromSetup();
            } else if (c == serverCommand) {
                serverBox = new TextBox("Serwer (adres:port)", getServerAddress(),
                        60, TextField.URL);
                serverBox.addCommand(okCommand);
                serverBox.addCommand(backCommand);
                serverBox.setCommandListener(this);
                display.setCurrent(serverBox);
            } else if (c == forgetPairingCommand) {
                // Forgetting keeps the server and blanks the UIN, phone, index, keys and
                // fingerprint. The rebuild reads these back, so the form asks for a code again.
                saveConfig(savedConfig[0], "", "", "", "", "");
                buildSetupForm();
                display.setCurrent(setupForm);
            } else if (c == exitCommand) {
                destroyApp(true);
                notifyDestroyed();
            }
        } else if (d == connectionInfoForm) {
            // Any command on the info screen returns to the contact list.
            display.setCurrent(contactList);
        } else if (d == serverBox) {
            if (c == okCommand) {
                String server = serverBox.getString();
                // Changing the server also clears every pairing field, so the new server needs a
                // fresh code.
                saveConfig(server.trim(), "", "", "", "", "");
                buildSetupForm();
                display.setCurrent(setupForm);
            } else {
                display.setCurrent(setupForm);
            }
        } else if (d == connectingForm) {
            if (c == cancelCommand) {
                // Przerwanie łączenia: nie kasuj parowania, tylko zamknij sesję
                // i wróć do formularza.
                shuttingDown = true;
                if (pairingTask != null) {
                    pairingTask.cancelled = true;
                    StreamConnection connection = pairingTask.connection;
                    if (connection != null) {
                        connection.close();
                    }
                    pairingTask = null;
                }
                synchronized (lock) {
                    // Only a result that is still pending becomes NO, so a YES that was already
                    // given is not overwritten. notifyAll wakes any thread waiting on lock.
                    if (pairingResult == 0) {
                        pairingResult = 2;
                    }
                    lock.notifyAll();
                }
                if (session != null) {
                    session.disconnect();
                }
                display.setCurrent(setupForm);
            }
        } else if (d == entropyCanvas) {
            if (c == cancelCommand) {
                display.setCurrent(setupForm);
            }
        } else if (d == alert) {
            synchronized (lock) {
                // Yes stores 1 and any other command stores 2. The screen then moves to the
                // connecting form on yes, or back to setup otherwise.
                pairingResult = (c == yesCommand) ? 1 : 2;
                lock.notifyAll();
            }
            display.setCurrent(c == yesCommand ? connectingForm : setupForm);
        } else if (d == contactList) {
            Long selected = selectedContactId();
            if (c == chatCommand) {
                if (selected != null) {
                    openChat(selected.longValue());
                }
            } else if (c == addContactCommand) {
                addContactBox = new TextBox("Dodaj numer", "", 12, TextField.NUMERIC);
                addContactBox.addCommand(okCommand);
                addContactBox.addCommand(backCommand);
                addContactBox.setCommandListener(this);
                display.setCurrent(addContactBox);
            } else if (c == removeContactCommand) {
                if (selected != null) {
                    // This confirmation is not stored in the alert field, so its answer reaches
                    // the generic Alert branch below instead of the pairing branch.
                    Alert confirm = new Alert("Usuń kontakt", "Usunąć " + selected + " z listy?", null, AlertType.CONFIRMATION);
                    confirm.setTimeout(Alert.FOREVER);
                    confirm.addCommand(yesCommand);
                    confirm.addCommand(noCommand);
                    confirm.setCommandListener(this);
                    contactToRemove = selected;
                    display.setCurrent(confirm);
                }
            } else if (c == statusCommand) {
                showStatusList();
            } else if (c == connectionInfoCommand) {
                StringBuffer info = new StringBuffer();
                String version = getAppProperty("MIDlet-Version");
                info.append("Wersja: ").append(version != null ? version : "?").append('\n');
                info.append("Serwer: ").append(connectedHost).append(':').append(connectedPort).append('\n');
                info.append("Konto: ").append(uin).append(", telefon nr ").append(phoneNumber).append('\n');
                info.append("Twój status: ").append(statusLabel(status)).append('\n');
                info.append("Sesja: ").append(session != null && session.isReady() ? "zalogowana" : reconnecting ? "łączenie ponownie" : "brak").append('\n');
                if (session != null) {
                    // A lastReceived of 0 means nothing has arrived yet and is turned into -1.
                    // Otherwise the age in milliseconds is shown in whole seconds.
                    long age = session.lastReceived == 0 ? -1 : System.currentTimeMillis() - session.lastReceived;
                    info.append("Dane z serwera: ").append(age < 0 ? "jeszcze nie było" : (age / 1000) + " s temu").append('\n');
                    info.append("Ramki: odebrane ").append(session.receivedCount).append(", wysłane ").append(session.sentCount).append('\n');
                }
                if (newVersion.length() > 0) {
                    info.append("Dostępna nowa wersja: ").append(newVersion).append('\n');
                }
                info.append("Ponowne łączenia: ").append(reconnectCount).append('\n');
                info.append("Wiadomości: doszło ").append(messagesReceived).append(", w oknie rozmowy ")
                        .append(messagesInChatWindow);
                if (lastError.length() > 0) {
                    info.append('\n').append("Błąd: ").append(lastError);
                }
                connectionInfoForm = new Form("Stan połączenia");
                connectionInfoForm.append(new StringItem(null, info.toString()));
                connectionInfoForm.addCommand(backCommand);
                connectionInfoForm.setCommandListener(this);
                display.setCurrent(connectionInfoForm);
            } else if (c == soundCommand) {
                // This is the only place the flag is toggled. Other classes read it through
                // isSoundEnabled.
                soundEnabled = !soundEnabled;
                showAlert("Dźwięk", soundEnabled ? "Dźwięk włączony." : "Dźwięk wyłączony.", contactList);
            } else if (c == disconnectCommand) {
                shuttingDown = true;
                session.disconnect();
                display.setCurrent(setupForm);
            }
        } else if (d == requestList) {
            // 0 Akceptuj -> 'N', 1 Odrzuć -> 'O', 2 Zablokuj -> 'K'.
            if (c != backCommand && session != null) {
                int sel = requestList.getSelectedIndex();
                int kind = sel == 0 ? 'N' : sel == 1 ? 'O' : 'K';
                session.send(RelayConnection.encodeFrame((char) kind, new String[]{Long.toString(pendingRequestUin)}));
            }
            // removeElement compares Long values with equals, so it removes the first queued entry
            // with this UIN.
            pendingRequests.removeElement(new Long(pendingRequestUin));
            if (!pendingRequests.isEmpty()) {
                advanceRequests();
            } else {
                display.setCurrent(contactList);
            }
        } else if (d == statusList) {
            if (c == backCommand) {
                display.setCurrent(contactList);
            } else {
                String newStatus = statusKeys[statusList.getSelectedIndex()];
                pendingStatus = newStatus;
                descriptionBox = new TextBox("Opis statusu", statusDescription, 70, TextField.ANY);
                descriptionBox.addCommand(okCommand);
                descriptionBox.addCommand(backCommand);
                descriptionBox.setCommandListener(this);
                display.setCurrent(descriptionBox);
            }
        } else if (d == descriptionBox) {
            if (c == okCommand) {
                // OK commits the pending status and the trimmed description and sends an 'S'
                // frame. Back leaves both unchanged.
                status = pendingStatus;
                statusDescription = descriptionBox.getString().trim();
                session.send(RelayConnection.encodeFrame('S', new String[]{status, statusDescription}));
            }
            display.setCurrent(contactList);
        } else if (d == addContactBox) {
            if (c == okCommand) {
                try {
                    // A valid number sends an 'A' frame followed by a single-byte 'T' frame. A
                    // parse failure returns early so that setCurrent below does not replace the
                    // alert, and the alert itself then returns to the list.
                    long newUin = Long.parseLong(addContactBox.getString().trim());
                    session.send(RelayConnection.encodeFrame('A', new String[]{Long.toString(newUin)}));
                    session.send(new byte[]{'T'});
                } catch (NumberFormatException e) {
                    showAlert("Błąd", "Numer musi być liczbą.", contactList);
                    return;
                }
            }
            display.setCurrent(contactList);
        } else if (d instanceof Alert) {
            if (c == yesCommand && contactToRemove != null) {
                // Only a confirmed removal sends the 'D' frame and drops the contact locally.
                // Answering no just clears contactToRemove.
                session.send(RelayConnection.encodeFrame('D', new String[]{Long.toString(contactToRemove.longValue())}));
                contacts.remove(contactToRemove);
                refreshContactList();
            }
            contactToRemove = null;
            display.setCurrent(contactList);
        } else if (activeChat != null && d == activeChat.form) {
            if (c == sendCommand) {
                sendMessage();
            } else if (c == backCommand) {
                activeChat = null;
                showContactList();
            }
        }
    }

    private void showAlert(String title, String text, Displayable next) {
        // This local variable hides the alert field, so info alerts never take the place of the
        // pairing alert that commandAction checks for.
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(3000);
        display.setCurrent(alert, next);
    }

    // ===========================================================
    //  Zdarzenia sesji - przekazywane do wątku UI przez callSerially.
    // ===========================================================

    private void post(IncomingEventHandler handler) {
        // callSerially runs each handler later on the UI thread, in the order the events were
        // posted.
        display.callSerially(handler);
    }

    public final void onPresence(String st, String desc) {
        // Each callback packs an event kind and up to three values into an IncomingEventHandler.
        // onMessage puts the time, boxed as a Long, in the last slot.
        post(new IncomingEventHandler(this, EV_PRESENCE, 0L, st, desc, null));
    }

    public final void onContacts(Contact[] list) {
        post(new IncomingEventHandler(this, EV_CONTACTS, 0L, null, null, list));
    }

    public final void onContactStatus(long contactId, String st, String desc) {
        post(new IncomingEventHandler(this, EV_CONTACT_STATUS, contactId, st, desc, null));
    }

    public final void onMessage(long sender, long time, String text) {
        post(new IncomingEventHandler(this, EV_MESSAGE, sender, text, null, new Long(time)));
    }

    public final void onCommandResult(boolean ok, String reason) {
        // Only refusals are posted. An empty reason is replaced by a default message.
        if (!ok) {
            post(new IncomingEventHandler(this, EV_COMMAND_REFUSED, 0L,
                    reason.length() > 0 ? reason : "Polecenie odrzucone.", null, null));
        }
    }

    public final void onContactRequest(long contactId) {
        post(new IncomingEventHandler(this, EV_CONTACT_REQUEST, contactId, null, null, null));
    }

    /** Every request is handled and answered in order. */
    private void advanceRequests() {
        // Shows the request at the head of the queue and does nothing until the contact list
        // exists. The head stays queued until commandAction handles the answer.
        if (pendingRequests.isEmpty() || contactList == null) {
            return;
        }
        pendingRequestUin = ((Long) pendingRequests.elementAt(0)).longValue();
        requestList = new List(pendingRequestUin + " chce Ci\u0119 doda\u0107", Choice.IMPLICIT);
        requestList.append("Akceptuj", null);
        requestList.append("Odrzu\u0107", null);
        requestList.append("Zablokuj", null);
        requestList.addCommand(backCommand);
        requestList.setCommandListener(this);
        display.setCurrent(requestList);
    }

    /** Rodzaje zdarzeń przekazywanych do IncomingEventHandler. */
    public static final int EV_PRESENCE = 1;
    public static final int EV_CONTACTS = 2;
    public static final int EV_CONTACT_STATUS = 3;
    public static final int EV_MESSAGE = 4;
    public static final int EV_COMMAND_REFUSED = 5;
    public static final int EV_DISCONNECTED = 6;
    public static final int EV_UPDATE_AVAILABLE = 7;
    public static final int EV_CONTACT_REQUEST = 8;

    // --- UpdateListener ---

    public final void onUpdateAvailable(String notes, String version, long size,
                                        String sha256, String error) {
        String current = getAppProperty("MIDlet-Version");
        // Nothing is posted unless the offered version is newer than MIDlet-Version. If that
        // property is missing, nothing is posted either.
        if (current == null || !UpdateChecker.isNewerVersion(version, current)) {
            return;
        }
        post(new IncomingEventHandler(this, EV_UPDATE_AVAILABLE, 0L, version, null, null));
    }

    public final void onChunk(long offset, byte[] data) {
    }

    public final void onUpdateError(String message) {
    }

    public final void onDisconnect(String reason) {
        post(new IncomingEventHandler(this, EV_DISCONNECTED, 0L, reason, null, null));
    }

    // ===========================================================
    //  Dostęp dla klas pomocniczych
    // ===========================================================

    public static boolean isReconnecting(GGMidlet midlet) {
        // Static accessors taking the midlet give other classes access to private state. Apart
        // from lock, no synchronisation protects these fields.
        return midlet.reconnecting;
    }

    public static boolean isClosing(GGMidlet midlet) {
        return midlet.shuttingDown;
    }

    /** Wznawia sesje z tymi samymi kluczami (wolane przez DelayedAction). */
    public static void reconnect(GGMidlet midlet) {
        // Reopens the session with the same host, port and credentials through openSession.
        midlet.openSession();
    }

    public static Display getDisplay(GGMidlet midlet) {
        return midlet.display;
    }

    public static Command getCancelCommand(GGMidlet midlet) {
        return midlet.cancelCommand;
    }

    public static SeedGenerator getSeedGenerator(GGMidlet midlet) {
        return midlet.seedGenerator;
    }

    /** Uruchamia wątek parowania z zebranym seedem. */
    public static void startPairingSession(GGMidlet midlet) {
        // Shows the connecting form, then reads the seed collected by the current seedGenerator.
        // The saved fingerprint is passed only when the saved server text equals login exactly, so
        // saved "h:1" with login "h:2" gives null.
        midlet.showConnecting("Parowanie", "Łączenie z serwerem…");
        byte[] seed = midlet.seedGenerator.getSeed();
        // Zapisany odcisk tylko dla tego samego serwera.
        String fingerprint = midlet.savedConfig[0].equals(midlet.login) && midlet.savedConfig[5].length() > 0
                ? midlet.savedConfig[5] : null;
        midlet.pairingTask = new PairingSession(new TextTaskFactory(midlet, midlet.host, midlet.port),
                midlet.pairingCode, seed, fingerprint, new PairingCallback(midlet, (byte) 0));
        new Thread(midlet.pairingTask).start();
    }

    public static Object getLock(GGMidlet midlet) {
        return midlet.lock;
    }

    public static int resetPairingResult(GGMidlet midlet, int value) {
        midlet.pairingResult = 0;
        return 0;
    }

    public static Alert setAlert(GGMidlet midlet, Alert alert) {
        midlet.alert = alert;
        return alert;
    }

    public static Alert getAlert(GGMidlet midlet) {
        return midlet.alert;
    }

    public static Command getYesCommand(GGMidlet midlet) {
        return midlet.yesCommand;
    }

    public static Command getNoCommand(GGMidlet midlet) {
        return midlet.noCommand;
    }

    public static int getPairingResult(GGMidlet midlet) {
        return midlet.pairingResult;
    }

    public static Gauge getProgressGauge(GGMidlet midlet) {
        return midlet.progressGauge;
    }

    public static Form getConnectingForm(GGMidlet midlet) {
        return midlet.connectingForm;
    }

    public static PairingSession clearPairingTask(GGMidlet midlet, PairingSession task) {
        midlet.pairingTask = null;
        return null;
    }

    public static String getLogin(GGMidlet midlet) {
        return midlet.login;
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. Masking after the shift
     * handles negative bytes, so (byte)0xAB gives "ab" and 0x0F gives "0f". 32 bytes give the 64
     * characters that isPaired expects.
     */
    public static String toHex(byte[] data) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            out.append("0123456789abcdef".charAt(data[i] >> 4 & 0xf))
                    .append("0123456789abcdef".charAt(data[i] & 0xf));
        }
        return out.toString();
    }

    public static void saveConfig(GGMidlet midlet, String server, String uin, String phone, String idx,
                                  String keysHex, String fingerprint) {
        saveConfig(server, uin, phone, idx, keysHex, fingerprint);
    }

    public static void buildSetupForm(GGMidlet midlet) {
        midlet.buildSetupForm();
    }

    public static String getHost(GGMidlet midlet) {
        return midlet.host;
    }

    public static int getPort(GGMidlet midlet) {
        return midlet.port;
    }

    public static void startSession(GGMidlet midlet, String h, int p, long u, int ph, byte[] k) {
        midlet.startSession(h, p, u, ph, k);
    }

    public static Form getSetupForm(GGMidlet midlet) {
        return midlet.setupForm;
    }

    public static void showAlert(GGMidlet midlet, String title, String text, Displayable next) {
        midlet.showAlert(title, text, next);
    }

    public static Command getSendCommand(GGMidlet midlet) {
        return midlet.sendCommand;
    }

    public static Command getBackCommand(GGMidlet midlet) {
        return midlet.backCommand;
    }

    public static String setLastNotice(GGMidlet midlet, String notice) {
        midlet.lastNotice = notice;
        return notice;
    }

    public static String formatTime(long epochSeconds) {
        return formatClock(epochSeconds);
    }

    public static MessageLog getActiveChat(GGMidlet midlet) {
        return midlet.activeChat;
    }

    public static String setLastError(GGMidlet midlet, String error) {
        midlet.lastError = error;
        return error;
    }

    public static String getLastNotice(GGMidlet midlet) {
        return midlet.lastNotice;
    }

    public static Vector getPendingRequests(GGMidlet midlet) {
        return midlet.pendingRequests;
    }

    public static List getRequestList(GGMidlet midlet) {
        return midlet.requestList;
    }

    public static void advanceRequests(GGMidlet midlet) {
        midlet.advanceRequests();
    }

    public static String setNewVersion(GGMidlet midlet, String version) {
        midlet.newVersion = version;
        return version;
    }

    public static boolean isInitialSyncDone(GGMidlet midlet) {
        return midlet.initialSyncDone;
    }

    public static List getContactList(GGMidlet midlet) {
        return midlet.contactList;
    }

    public static boolean setInitialSyncDone(GGMidlet midlet, boolean done) {
        midlet.initialSyncDone = true;
        return true;
    }

    public static RelayConnection getSession(GGMidlet midlet) {
        return midlet.session;
    }

    public static String setStatus(GGMidlet midlet, String status) {
        midlet.status = status;
        return status;
    }

    public static String setStatusDescription(GGMidlet midlet, String description) {
        midlet.statusDescription = description;
        return description;
    }

    public static boolean setReconnectEnabled(GGMidlet midlet, boolean enabled) {
        midlet.reconnectEnabled = true;
        return true;
    }

    public static int resetReconnectCount(GGMidlet midlet, int value) {
        midlet.reconnectCount = 0;
        return 0;
    }

    public static int resetFailedLogins(GGMidlet midlet, int value) {
        midlet.failedLogins = 0;
        return 0;
    }

    public static boolean clearReconnecting(GGMidlet midlet, boolean value) {
        midlet.reconnecting = false;
        return false;
    }

    public static void refreshContactList(GGMidlet midlet) {
        midlet.refreshContactList();
    }

    public static void showContactList(GGMidlet midlet) {
        midlet.showContactList();
    }

    public static Hashtable getContacts(GGMidlet midlet) {
        return midlet.contacts;
    }

    public static long getOpenChatId(GGMidlet midlet) {
        return midlet.openChatId;
    }

    public static long clearOpenChatId(GGMidlet midlet, long value) {
        midlet.openChatId = 0L;
        return 0L;
    }

    public static void openChat(GGMidlet midlet, long id) {
        midlet.openChat(id);
    }

    public static int incrementMessagesReceived(GGMidlet midlet) {
        // Post-increment: the value returned is the count from before this call.
        return midlet.messagesReceived++;
    }

    public static MessageLog getChat(GGMidlet midlet, long id) {
        return midlet.getChat(id);
    }

    public static int incrementMessagesInChatWindow(GGMidlet midlet) {
        return midlet.messagesInChatWindow++;
    }

    public static boolean isSoundEnabled(GGMidlet midlet) {
        return midlet.soundEnabled;
    }

    public static MessageLog clearActiveChat(GGMidlet midlet, MessageLog chat) {
        midlet.activeChat = null;
        return null;
    }

    /** Po zerwaniu sesji łączy ponownie z rosnącym odstępem albo wraca do formularza. */
    public static void handleDisconnect(GGMidlet midlet, String reason) {
        // The screen placed under the alert is the open chat if there is one, otherwise the
        // contact list, which may still be null.
        Displayable current = midlet.activeChat != null ? midlet.activeChat.form : midlet.contactList;
        // Logins refused by the server are counted by matching the reason text, and three refusals
        // stop further reconnects.
        if (reason.indexOf("odrzucił logowanie") >= 0) {
            midlet.failedLogins++;
        }
        // A reconnect is tried only if reconnecting is enabled, fewer than three logins were
        // refused and keys are present.
        if (midlet.reconnectEnabled && midlet.failedLogins < 3 && midlet.key != null) {
            // Only the first drop in a series shows the alert. Later attempts just refresh the
            // list, whose title now shows the reconnect text.
            boolean firstDrop = !midlet.reconnecting;
            midlet.reconnecting = true;
            midlet.refreshContactList();
            if (firstDrop && current != null) {
                midlet.showAlert("Połączenie przerwane",
                        "Łączę ponownie. Wiadomości odebrane w międzyczasie dojdą po połączeniu.",
                        current);
            }
            // Odstęp 3, 6, 12, 24 s, potem 30 s.
            int delay = midlet.reconnectCount < 4 ? 3 << midlet.reconnectCount : 30;
            // The counter keeps growing across attempts and is reset only by startSession or
            // resetReconnectCount.
            midlet.reconnectCount++;
            // The delay is handed over in milliseconds.
            DelayedAction action = new DelayedAction(midlet, delay * 1000);
            new Thread(action).start();
            return;
        }
        // Giving up clears the reconnect state and the active chat, shows the reason, then returns
        // to the setup form.
        midlet.reconnecting = false;
        midlet.activeChat = null;
        midlet.showAlert("Rozłączono", reason, midlet.setupForm);
    }
}
