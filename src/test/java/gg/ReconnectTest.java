package gg;

import static gg.MidletDriver.alert;
import static gg.MidletDriver.current;
import static gg.MidletDriver.onUiThread;
import static gg.MidletDriver.press;
import static gg.MidletDriver.screen;
import static gg.MidletDriver.select;
import static gg.MidletDriver.text;
import static gg.MidletDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

import relay.RelayStub;

/** Zadanie 11: samoczynne ponowne łączenie, trzy odrzucone logowania i Wyjście. */
public class ReconnectTest {

    @Test
    public void reconnectsAfterDropAndGivesUpAfterThreeRefusedLogins() throws Exception {
        int port = MidletDriver.freePort();
        RelayStub relay = new RelayStub(port, MidletDriver.servedJad(), 1001, 1002);
        relay.start();
        GGMidlet midlet = MidletDriver.startPaired(relay, port, 1001);
        alert("Nowa wersja 1.0.1");
        new Peer(relay, port, 1002).send('M', "1001", "przed");
        alert("Wiadomość od 1002");

        relay.stop();
        assertTrue(alert("Połączenie przerwane").startsWith("Łączę ponownie."));
        screen("łączenie… 0/1");
        select(0);
        screen("1002");
        onUiThread(() -> GGMidlet.getActiveChat(midlet).input.setString("teraz"));
        press("Wyślij");
        assertTrue(alert("Brak połączenia").startsWith("Wiadomość NIE została wysłana."));
        screen("1002");
        press("Wstecz");

        // Po 3 s łączy się sam; potwierdzona wiadomość i alert wersji nie wracają.
        relay.start();
        screen("Dostępny 0/0");
        MidletDriver.sleep(500);
        assertFalse(current() instanceof Alert);
        assertEquals(1, text(GGMidlet.getChat(midlet, 1002).form).split("przed", -1).length - 1);

        relay.stop();
        new RelayStub(port, null, 1001).start();
        alert("Połączenie przerwane");
        assertEquals("Serwer odrzucił logowanie. Sprawdź numer i kod parowania.", alert("Rozłączono"));
        screen("Gawędka");
        press("Wyjście");
        waitFor("zamknięcie MIDletu", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GGMidlet));
    }
}
