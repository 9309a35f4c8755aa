package unnamed;

// Odbiorca prosb o dodanie do kontaktow (ramka 'Q').
public interface AckListener {
    // 'Q' - numer, ktory chce dodac to konto.
    void onContactRequest(long contactId);
}
