package gg;

import static gg.MidletDriver.alert;
import static gg.MidletDriver.choose;
import static gg.MidletDriver.current;
import static gg.MidletDriver.onUiThread;
import static gg.MidletDriver.press;
import static gg.MidletDriver.screen;
import static gg.MidletDriver.select;
import static gg.MidletDriver.text;
import static gg.MidletDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import relay.RelayStub;
import unnamed.MessageLog;

/** Zadania 5, 6 i 7: lista kontaktów, rozmowa, dodawanie i usuwanie kontaktów. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsChatTest {
    private static GGMidlet midlet;
    private static Peer peer;

    @BeforeClass
    public static void pairBoth() throws Exception {
        int port = MidletDriver.freePort();
        RelayStub relay = new RelayStub(port, null, 1001, 1002);
        relay.start();
        midlet = MidletDriver.startPaired(relay, port, 1001);
        screen("Dostępny 0/0");
        peer = new Peer(relay, port, 1002);
    }

    private static void add(String number) {
        press("Dodaj numer");
        TextBox box = (TextBox) screen("Dodaj numer");
        onUiThread(() -> box.setString(number));
        press("OK");
        waitFor("lista", () -> current() != box);
    }

    private static void list(String title, String labels) {
        waitFor(title + " " + labels, () -> title.equals(current().getTitle()) && labels.equals(text(current())));
    }

    @Test
    public void job5AddRemoveAndSortedContacts() {
        add("");
        assertEquals("Numer musi być liczbą.", alert("Błąd"));
        screen("Dostępny 0/0");
        add("999");
        add("1002");
        add("3");
        list("Dostępny 1/3", "1002\n3\n999\n");
        peer.expect("Q 1001");

        choose(1);
        press("Usuń");
        assertEquals("Usunąć 3 z listy?", alert("Usuń kontakt"));
        press("Tak");
        list("Dostępny 1/2", "1002\n999\n");
        add("5");
        list("Dostępny 1/3", "1002\n5\n999\n");

        peer.send('S', "invisible", "");
        list("Dostępny 0/3", "5\n999\n1002\n");
        peer.send('S', "busy", "w pracy");
        list("Dostępny 1/3", "1002 - w pracy\n5\n999\n");
    }

    @Test
    public void job6Chat() {
        String link = "ggm://file/0123456789abcdef0123456789abcdef/1572864/image/a.jpg";
        peer.send('M', "1001", "cześć");
        assertEquals("cześć", alert("Wiadomość od 1002"));
        peer.send('M', "1001", "Zdjęcie\n" + link);
        peer.send('M', "1001", "ggm-e2e1:AAAA");
        list("Dostępny 1/3", "(3) 1002 - w pracy\n5\n999\n");

        select(0);
        Form chat = (Form) screen("1002");
        String shown = text(chat);
        assertTrue(shown, shown.matches("(?s)1002 \\d\\d:\\d\\d: cześć\n\n1002 \\d\\d:\\d\\d: Zdjęcie\n"
                + "\\[zdjęcie\\] a\\.jpg \\(1\\.5 MB\\), otwórz na komputerze\n\n1002 \\d\\d:\\d\\d: "
                + "\\[wiadomość zaszyfrowana end-to-end: otwórz w nowszej aplikacji lub na komputerze\\]"
                + "Wiadomość=\n"));

        MessageLog log = GGMidlet.getActiveChat(midlet);
        int sent = GGMidlet.getSession(midlet).sentCount;
        onUiThread(() -> log.input.setString("  "));
        press("Wyślij");
        assertEquals(sent, GGMidlet.getSession(midlet).sentCount);
        onUiThread(() -> log.input.setString("hej"));
        press("Wyślij");
        peer.expect("G 1001 hej");
        assertTrue(text(chat).matches("(?s).*\n\nJa \\d\\d:\\d\\d: hejWiadomość=\n"));

        peer.send('M', "1001", "w rozmowie");
        waitFor("wiadomość w oknie", () -> text(chat).contains(": w rozmowie"));
        press("Wstecz");
        list("Dostępny 1/3", "1002 - w pracy\n5\n999\n");
    }
}
