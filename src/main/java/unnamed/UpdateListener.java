package unnamed;

// Ramki aktualizacji od serwera (B/V/X).
public interface UpdateListener {
    // 'V' - informacja o dostepnej wersji; ostatnie pole moze byc puste.
    void onUpdateAvailable(String blockTag, String version, long size, String downloadUrl, String description);

    // 'B' - fragment danych (hex zamieniony na bajty).
    void onChunk(long offset, byte[] data);

    // 'X' - serwer zglosil blad aktualizacji.
    void onUpdateError(String message);
}
