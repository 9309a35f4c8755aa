package unnamed;

// Odbiorca zdarzen kontaktow; interfejs nie deklaruje metod.
public interface ContactEvents {
}
