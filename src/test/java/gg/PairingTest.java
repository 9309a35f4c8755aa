package gg;

import static gg.MidletDriver.alert;
import static gg.MidletDriver.codeField;
import static gg.MidletDriver.current;
import static gg.MidletDriver.keys;
import static gg.MidletDriver.onUiThread;
import static gg.MidletDriver.press;
import static gg.MidletDriver.screen;
import static gg.MidletDriver.text;
import static gg.MidletDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import relay.RelayStub;
import unnamed.KeyEntropyCanvas;

/** Zadania 3 i 4 (i GG-AutoConnect z zadania 1): parowanie kodem i połączenie z zapisanym parowaniem. */
public class PairingTest {

    private static void connect(String code, boolean keys) {
        javax.microedition.lcdui.TextField field = codeField();
        onUiThread(() -> field.setString(code));
        press("Połącz");
        if (keys) {
            waitFor("ekran parowania", () -> current() instanceof KeyEntropyCanvas);
            keys(20);
        }
    }

    @Test
    public void pairingWithCodeAndSavedPairing() throws Exception {
        int port = MidletDriver.freePort();
        RelayStub relay = new RelayStub(port, null, 1001);
        relay.start();
        String code = relay.code(1001);
        GGMidlet midlet = MidletDriver.start("GG-Server: 127.0.0.1:" + port, "GG-Code: " + code, "GG-AutoConnect: 1");

        // GG-AutoConnect: od razu ekran losowości; Anuluj wraca do formularza.
        waitFor("ekran parowania", () -> current() instanceof KeyEntropyCanvas);
        press("Anuluj");
        assertEquals(code, codeField().getString());

        connect(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000), true);
        assertTrue(alert("Odcisk serwera").startsWith("Odcisk serwera:\n"));
        press("Tak");
        assertEquals("Nieznany albo zużyty kod parowania.", alert("Parowanie"));

        connect(code, true);
        alert("Odcisk serwera");
        press("Nie");
        assertEquals("Odcisk serwera nie został potwierdzony. Parowanie przerwane.", alert("Parowanie"));

        connect(code, true);
        alert("Odcisk serwera");
        Alert fingerprintAlert = (Alert) current();
        press("Tak");
        screen("Dostępny 0/0");
        assertTrue(GGMidlet.getSession(midlet).isReady());
        assertTrue(text(GGMidlet.getSetupForm(midlet)).contains("Telefon sparowany."));

        // Nowy kod na tym samym serwerze: zapisany odcisk się zgadza, bez pytania.
        press("Rozłącz");
        connect(relay.code(1001), true);
        screen("Dostępny 0/0");
        assertSame(fingerprintAlert, GGMidlet.getAlert(midlet));

        // Zadanie 4: pusty kod łączy zapisanym parowaniem.
        press("Rozłącz");
        connect("", false);
        screen("Dostępny 0/0");
        assertTrue(GGMidlet.getSession(midlet).isReady());

        // Anuluj w trakcie łączenia (serwer milczy) wraca do formularza.
        press("Rozłącz");
        relay.stop();
        try (ServerSocket silent = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            connect("", false);
            screen("Łączenie");
            press("Anuluj");
            screen("Gawędka");
        }

        press("Zapomnij parowanie");
        waitFor("formularz bez parowania", () -> text(current()).contains("Wpisz 6-cyfrowy kod"));
        connect("", false);
        assertTrue(alert("Brak kodu").startsWith("Wpisz 6-cyfrowy kod"));
    }
}
