package unnamed;

public interface ClientListener {
    void onPresence(String status, String rtVnd);

    void onContacts(Contact[] contacts);

    void onMessage(long messageId, String from, String text);

    void onDelivery(long messageId, long to, String company);

    void onLoginResult(boolean ok, String error);

    void onDisconnect(String reason);
}
