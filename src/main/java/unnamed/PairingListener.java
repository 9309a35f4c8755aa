package unnamed;

/**
 * Komunikaty parowania od {@link PairingSession} do UI. Implementacja
 * przekazuje je do wątku UI (np. callSerially).
 */
public interface PairingListener {
   /**
    * Blokuje pracę sesji do czasu decyzji użytkownika o zgodności odcisku serwera.
    * @return true = odcisk zaakceptowany.
    */
   boolean confirmFingerprint(String fingerprint);

   /** Zmiana etapu parowania — tekst do wyświetlenia. */
   void setStatus(String text);

   /** Parowanie zakończyło się sukcesem — konfiguracja do zapisu i sesji. */
   void onPaired(int slot, byte[] serverKey, String fingerprint, long userId);

   /** Komunikat końcowy (błąd/anulowanie) i powrót do ustawień. */
   void showPairingAlert(String msg);
}
