package gg;

import static gg.MidletDriver.alert;
import static gg.MidletDriver.choose;
import static gg.MidletDriver.codeField;
import static gg.MidletDriver.current;
import static gg.MidletDriver.onUiThread;
import static gg.MidletDriver.press;
import static gg.MidletDriver.screen;
import static gg.MidletDriver.select;
import static gg.MidletDriver.text;
import static gg.MidletDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import relay.RelayStub;
import unnamed.RelayConnection;

/** Zadania 8, 9 i 10 (i GG-OpenChat z zadania 6): status, prośby o dodanie, komunikaty serwera. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusRequestsNoticesTest {
    private static int port;
    private static RelayStub relay;
    private static GGMidlet midlet;

    @BeforeClass
    public static void pair() throws Exception {
        port = MidletDriver.freePort();
        relay = new RelayStub(port, MidletDriver.servedJad(), 1001, 1002, 1003, 1004, 1005);
        relay.start();
        midlet = MidletDriver.startPaired(relay, port, 1001, "GG-OpenChat: 1002");
        assertTrue(alert("Nowa wersja 1.0.1").startsWith("Zainstaluj ją kablem USB"));
        screen("1002");
        press("Wstecz");
    }

    @Test
    public void job08StatusSoundAndConnectionInfo() {
        screen("Dostępny 0/0");
        press("Status");
        screen("Status");
        select(2);
        TextBox description = (TextBox) screen("Opis statusu");
        onUiThread(() -> description.setString("w pracy "));
        press("OK");
        screen("Zajęty 0/0");
        Peer peer = new Peer(relay, port, 1002);
        peer.send('A', "1001");
        peer.send('T');
        peer.expect("C 1001 busy");

        screen("1002 chce Cię dodać");
        press("Wstecz");
        screen("Zajęty 0/0");
        press("Dźwięk wł./wył.");
        assertEquals("Dźwięk wyłączony.", alert("Dźwięk"));
        screen("Zajęty 0/0");
        press("Stan połączenia");
        String info = text(screen("Stan połączenia"));
        assertTrue(info, info.startsWith("Wersja: 1.0.0\nSerwer: 127.0.0.1:" + port + "\nKonto: 1001, telefon nr 1\n"
                + "Twój status: Zajęty\nSesja: zalogowana\n"));
        assertTrue(info, info.contains("Dostępna nowa wersja: 1.0.1\n"));
        press("Wstecz");
        screen("Zajęty 0/0");
    }

    @Test
    public void job09ContactRequests() {
        Peer asker = new Peer(relay, port, 1003);
        asker.send('A', "1001");
        Peer first = new Peer(relay, port, 1002);
        first.send('A', "1001");
        first.send('T');
        first.expect("C 1001 busy");
        screen("1003 chce Cię dodać");
        waitFor("dwie prośby", () -> GGMidlet.getPendingRequests(midlet).size() == 2);
        select(2);
        screen("1002 chce Cię dodać");
        select(0);
        screen("Zajęty 1/1");
        assertEquals("1002\n", text(current()));
        asker.send('M', "1001", "?");
        asker.expect("R false Odbiorca nie przyjmuje wiadomości.");
    }

    @Test
    public void job09ContactRequestsWaitingAtLogin() {
        press("Rozłącz");
        Peer blocked = new Peer(relay, port, 1004);
        Peer accepted = new Peer(relay, port, 1005);
        for (Peer asker : new Peer[] {blocked, accepted}) {
            asker.send('A', "1001");
            asker.send('T');
            asker.expect("C 1001 offline");
        }
        onUiThread(() -> codeField().setString(""));
        press("Połącz");
        // Przyszły razem z logowaniem: każda po kolei, każda odpowiedź dochodzi do relay.
        screen("1004 chce Cię dodać");
        waitFor("dwie prośby", () -> GGMidlet.getPendingRequests(midlet).size() == 2);
        select(2);
        screen("1005 chce Cię dodać");
        select(0);
        screen("Zajęty 2/2");
        blocked.send('M', "1001", "?");
        blocked.expect("R false Odbiorca nie przyjmuje wiadomości.");
        // 1005 znów poza listą, jak przed testem.
        choose(1);
        press("Usuń");
        alert("Usuń kontakt");
        press("Tak");
        screen("Zajęty 1/1");
    }

    @Test
    public void job10RefusedCommand() {
        screen("Zajęty 1/1");
        // Ramka jak z okna rozmowy; tu bez czekającej zmiany ekranu, którą MicroEmulator wykonuje po alercie.
        GGMidlet.getSession(midlet).send(RelayConnection.encodeFrame('M', new String[] {"999", "halo"}));
        assertEquals("Nie ma takiego numeru na serwerze.", alert("Błąd"));
    }
}
