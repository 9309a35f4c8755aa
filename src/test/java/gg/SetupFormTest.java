package gg;

import static gg.MidletDriver.alert;
import static gg.MidletDriver.current;
import static gg.MidletDriver.field;
import static gg.MidletDriver.onUiThread;
import static gg.MidletDriver.press;
import static gg.MidletDriver.screen;
import static gg.MidletDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Zadania 1 i 2: formularz startowy, jego sprawdzenia i adres serwera. */
public class SetupFormTest {

    private static void connectWith(String server, String code) {
        Form form = (Form) screen("Gawędka");
        onUiThread(() -> {
            field(form, "Serwer").setString(server);
            field(form, "Kod").setString(code);
        });
        press("Połącz");
    }

    @Test
    public void setupFormChecksAndServerAddress() throws Exception {
        MidletDriver.start("GG-Code: 1234");
        Form form = (Form) screen("Gawędka");
        assertTrue(text(form), text(form).startsWith("Wersja 1.0.0\nWpisz 6-cyfrowy kod"));
        assertEquals("1234", field(form, "Kod (6 cyfr)").getString());
        assertNotNull(field(form, "Serwer (adres:port)"));

        connectWith("localhost:80a", "123456");
        assertEquals("Zły port serwera.", alert("Błąd"));
        connectWith("", "123456");
        assertEquals("Podaj adres serwera.", alert("Błąd"));
        connectWith("localhost:8444", "");
        assertTrue(alert("Brak kodu").startsWith("Wpisz 6-cyfrowy kod"));
        connectWith("localhost", "1234");
        assertEquals("Kod ma mieć dokładnie 6 cyfr.", alert("Błąd"));

        screen("Gawędka");
        press("Serwer…");
        TextBox box = (TextBox) screen("Serwer (adres:port)");
        onUiThread(() -> box.setString(" relay.example:9000 "));
        press("OK");
        Form rebuilt = (Form) screen("Gawędka");
        assertTrue(rebuilt != form);
        assertNull(field(rebuilt, "Serwer"));
        press("Serwer…");
        assertEquals("relay.example:9000", ((TextBox) screen("Serwer (adres:port)")).getString());
    }
}
