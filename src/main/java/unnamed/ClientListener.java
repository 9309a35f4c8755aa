/*
 * Callbacks a RelayConnection raises for presence, the contact list, contact status, incoming
 * messages, command results and the final disconnect.
 */
package unnamed;

public interface ClientListener {
    void onPresence(String status, String description);

    void onContacts(Contact[] contacts);

    void onContactStatus(long contactId, String status, String description);

    void onMessage(long from, long time, String text);

    void onCommandResult(boolean ok, String error);

    void onDisconnect(String reason);
}
