package unnamed;

// Kontakt z listy serwera (ramka 'C').
public final class Contact {
    /**
     * These defaults apply only to contacts built outside a 'C' frame, because the frame
     * overwrites all three fields.
     */
    public long id;
    public String status = "offline";
    public String description = "";
}
