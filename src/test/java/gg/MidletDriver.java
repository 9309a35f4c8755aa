package gg;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import relay.RelayStub;

/** Uruchamia GGMidlet w MicroEmulatorze bez ekranu i naciska jego polecenia jak użytkownik. */
final class MidletDriver {
    static GGMidlet midlet;

    /** Jeden MIDlet na JVM; JAD testu: podstawowe klucze i podane linie. */
    static GGMidlet start(String... jadLines) throws Exception {
        File jad = File.createTempFile("gawedka", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder("MIDlet-1: Gawędka, , gg.GGMidlet\nMIDlet-Name: Gawędka\n"
                + "MIDlet-Vendor: Gawędka\nMIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "MicroEdition-Profile: MIDP-2.0\n");
        for (String line : jadLines) {
            text.append(line).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(),
                "gg.GGMidlet"});
        waitFor("MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GGMidlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = (GGMidlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** MIDlet sparowany z kontem relay od startu (GG-AutoConnect), na liście kontaktów. */
    static GGMidlet startPaired(RelayStub relay, int port, long account, String... jadLines) throws Exception {
        String[] lines = java.util.Arrays.copyOf(jadLines, jadLines.length + 3);
        lines[jadLines.length] = "GG-Server: 127.0.0.1:" + port;
        lines[jadLines.length + 1] = "GG-Code: " + relay.code(account);
        lines[jadLines.length + 2] = "GG-AutoConnect: 1";
        start(lines);
        waitFor("ekran parowania", () -> current() instanceof unnamed.KeyEntropyCanvas);
        keys(20);
        alert("Odcisk serwera");
        press("Tak");
        return midlet;
    }

    /** JAD nowszej wersji 1.0.1 z JAR-em obok, do ogłaszania przez relay. */
    static File servedJad() throws IOException {
        File dir = java.nio.file.Files.createTempDirectory("served").toFile();
        java.nio.file.Files.write(new File(dir, "served.jar").toPath(), new byte[] {1, 2, 3});
        File jad = new File(dir, "served.jad");
        java.nio.file.Files.write(jad.toPath(), "MIDlet-Version: 1.0.1\nMIDlet-Jar-URL: served.jar\n".getBytes());
        return jad;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Pole kodu: ostatnie pole formularza startowego. */
    static TextField codeField() {
        Form form = (Form) screen("Gawędka");
        return (TextField) form.get(form.size() - 1);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Displayable d = midlet != null ? current() : null;
                fail("nie doczekano się: " + what + "; ekran: " + (d == null ? null : d.getTitle() + " " + text(d)));
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Czeka na ekran o tym tytule i go zwraca. */
    static Displayable screen(String title) {
        return shown("ekran " + title, d -> title.equals(d.getTitle()));
    }

    /** Czeka na alert o tym tytule i zwraca jego treść. */
    static String alert(String title) {
        return ((Alert) shown("alert " + title, d -> d instanceof Alert && title.equals(d.getTitle()))).getString();
    }

    /** Czeka na ekran spełniający warunek; ekran czytany raz na próbę i ten sam zwracany. */
    private static Displayable shown(String what, Predicate<Displayable> condition) {
        Displayable[] seen = new Displayable[1];
        waitFor(what, () -> (seen[0] = current()) != null && condition.test(seen[0]));
        return seen[0];
    }

    /** Tekst ekranu: treść alertu albo napisy i pola formularza. */
    static String text(Displayable d) {
        if (d instanceof Alert) {
            return ((Alert) d).getString();
        }
        StringBuilder out = new StringBuilder();
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item instanceof StringItem) {
                    out.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    out.append(item.getLabel()).append('=').append(((TextField) item).getString()).append('\n');
                }
            }
        } else if (d instanceof List) {
            List list = (List) d;
            for (int i = 0; i < list.size(); i++) {
                out.append(list.getString(i)).append('\n');
            }
        }
        return out.toString();
    }

    /** Pole tekstowe formularza o etykiecie zaczynającej się od podanej. */
    static TextField field(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && item.getLabel().startsWith(label)) {
                return (TextField) item;
            }
        }
        return null;
    }

    /** Naciska polecenie bieżącego ekranu o tej nazwie (w wątku UI). */
    static void press(String label) {
        Displayable d = current();
        for (Object c : (Vector<?>) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                act((Command) c, d);
                return;
            }
        }
        fail("brak polecenia " + label + " na ekranie " + d.getTitle() + " " + text(d));
    }

    /** Ustawia kursor listy na pozycji. */
    static List choose(int index) {
        List list = (List) current();
        onUiThread(() -> list.setSelectedIndex(index, true));
        return list;
    }

    /** Wybiera pozycję listy jej poleceniem wyboru. */
    static void select(int index) {
        List list = choose(index);
        Command select = (Command) field(list, "selCommand");
        act(select != null ? select : List.SELECT_COMMAND, list);
    }

    /** Naciśnięcia klawiszy na bieżącym ekranie (Canvas). */
    static void keys(int count) {
        Displayable d = current();
        for (int i = 0; i < count; i++) {
            int code = '0' + i % 10;
            onUiThread(() -> call(d, "keyPressed", code));
            sleep(3);
        }
    }

    private static void act(Command c, Displayable d) {
        CommandListener listener = (CommandListener) call(d, "getCommandListener");
        // Pod blokadą parowania: jego wątek rusza po setCurrent polecenia, które MicroEmulator odkłada.
        onUiThread(() -> {
            synchronized (GGMidlet.getLock(midlet)) {
                listener.commandAction(c, d);
            }
        });
    }

    static void onUiThread(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object call(Object target, String name, Object... args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // wyżej w hierarchii
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
