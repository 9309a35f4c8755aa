package unnamed;

// Odbiorca potwierdzen serwera (ramka 'Q').
public interface AckListener {
    // 'Q' - identyfikator potwierdzonej ramki.
    void onAck(long packetId);
}
