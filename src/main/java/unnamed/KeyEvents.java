package unnamed;

// Odbiorca zdarzen kluczy; interfejs nie deklaruje metod.
public interface KeyEvents {
}
