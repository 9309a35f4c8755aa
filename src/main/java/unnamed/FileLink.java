package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

// Zalacznik pliku w zwyklej wiadomosci: parsuje link
// "ggm://file/{id}/{size}/{image|file}/{nazwa}[/k/{key}]" stojacy na koncu wiadomosci.
public final class FileLink {

    public final long size;          // 1..64 MiB
    public final String type;        // "image" lub "file"
    public final String name;        // zdekodowana nazwa, niepusta
    public final String context;     // tekst wiadomosci przed linkiem (patrz parse)

    private FileLink(String id, long size, String type, String name, String context, String key) {
        this.size = size;
        this.type = type;
        this.name = name;
        this.context = context;
    }

    // Znajduje w wiadomości ostatnie wystąpienie "ggm://file/{id}/{size}/{type}/{name}"
    // i składa z niego obiekt, a null przy braku lub nierozpoznanym formacie.
    public static FileLink parse(String message) {
        // The loop keeps the last occurrence, so an earlier link quoted in the text does not
        // count.
        int start = -1;
        int search = 0;
        int index;
        while ((index = message.indexOf("ggm://file/", search)) >= 0) {
            start = index;
            search = index + 1;
        }
        if (start < 0) return null;
        String link = message.substring(start + 11);
        // Link musi konczyc wiadomosc: poza bialymi znakami nic nie moze po nim wystepowac.
        int end = 0;
        while (end < link.length() && link.charAt(end) > ' ') end++;
        if (end != link.length() && link.substring(end).trim().length() > 0) {
            return null;
        }
        link = link.substring(0, end);
        Vector v = new Vector();
        int from = 0;
        int slash;
        // Every slash splits, empty parts included. A slash inside the name must therefore arrive
        // as %2F, or the part count no longer matches.
        while ((slash = link.indexOf('/', from)) >= 0) {
            v.addElement(link.substring(from, slash));
            from = slash + 1;
        }
        v.addElement(link.substring(from));
        String[] parts = new String[v.size()];
        v.copyInto(parts);
        // 4 czesci albo 6 z kluczem ("... /k/{base64url}").
        if (parts.length != 4 && parts.length != 6) return null;
        // The id must be exactly 32 lowercase hex digits, because isHex rejects uppercase.
        if (parts[0].length() != 32 || !isHex(parts[0])) return null;
        String key = "";
        if (parts.length == 6) {
            if (!"k".equals(parts[4]) || !isValidKey(parts[5])) return null;
            key = parts[5];
        }
        long size;
        try {
            size = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        // The size may range from 1 byte to 64 MiB (67108864 = 64 * 1024 * 1024). Zero and
        // negative values are rejected.
        if (size < 1 || size > 67108864) return null;
        if (!"image".equals(parts[2]) && !"file".equals(parts[2])) return null;
        String name = percentDecode(parts[3]);
        // This check runs after decoding, so an empty name part and a name made only of raw
        // non-ASCII characters both fail.
        if (name.length() == 0) return null;
        // Kontekst: tekst przed linkiem bez ostatniej linii; gdy przed linkiem nie ma
        // znaku nowej linii, caly ten tekst (pusty, jesli zaczyna sie od "[plik]").
        String before = message.substring(0, start);
        String context;
        int nl = before.lastIndexOf('\n');
        if (nl >= 0) {
            context = before.substring(0, nl);
        } else {
            context = before.startsWith("[plik]") ? "" : before.trim();
        }
        // context is trimmed once more here, so the newline branch also loses its surrounding
        // whitespace.
        return new FileLink(parts[0], size, parts[2], name, context.trim(), key);
    }

    // Klucz zapisany base64url bez '=' musi miec dokladnie 43 znaki z alfabetu base64url.
    private static boolean isValidKey(String text) {
        // 43 unpadded base64url characters encode exactly 32 bytes (32 * 8 / 6 = 42.7, rounded
        // up).
        if (text.length() != 43) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c < '0' || c > '9') &&
                (c < 'a' || c > 'z') &&
                (c < 'A' || c > 'Z') &&
                c != '-' && c != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0-15 for a hex digit of either case, and -1 otherwise.
     */
    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /**
     * Accepts lowercase hex only. An empty string passes, so callers must check the length first.
     */
    private static boolean isHex(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
        }
        return true;
    }

    // Dekoduje %XX na bajty i sklada wynik jako UTF-8; znaki spoza ASCII sa pomijane.
    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' needs two following characters and two valid hex digits. Otherwise it falls
            // through and is kept as a literal '%', so "50%" stays "50%".
            if (c == '%' && i + 2 < s.length()) {
                int hi = hexValue(s.charAt(i + 1));
                int lo = hexValue(s.charAt(i + 2));
                if (hi >= 0 && lo >= 0) {
                    // Decoded bytes are collected raw, so a multi-byte sequence such as %C5%82
                    // becomes one character when read as UTF-8.
                    out.write((hi << 4) | lo);
                    i += 2;
                    continue;
                }
            }
            if (c < 128) out.write(c);
        }
        try {
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8. An empty result would in any case fail the
            // name check in parse.
            return "";
        }
    }
}
