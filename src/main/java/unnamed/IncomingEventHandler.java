/*
 * Carries one incoming event (type, contact id, two strings and a payload) and, when run, applies
 * it to the midlet's state: presence after login, a full contact list, one contact's status, an
 * incoming message, a refused command, a disconnect, an update notice or a contact request. Every
 * case reads and writes the midlet's shared fields through GGMidlet static accessors. The message
 * case is split into guarded stages, and each stage records its name with setLastNotice before it
 * runs. A failure stored with setLastError therefore names its stage. An outer catch records any
 * other failure with the event type and the last recorded stage.
 */
package unnamed;

import gg.GGMidlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class IncomingEventHandler implements Runnable {
   private int eventType;
   private long contactId;
   private String text;
   private String description;
   /**
    * Its meaning depends on the event type: a Contact[] for EV_CONTACTS, and the Long passed to
    * addMessage for EV_MESSAGE.
    */
   private Object payload;
   private final GGMidlet midlet;

   public IncomingEventHandler(GGMidlet midlet, int eventType, long contactId, String text, String description, Object payload) {
      this.midlet = midlet;
      this.eventType = eventType;
      this.contactId = contactId;
      this.text = text;
      this.description = description;
      this.payload = payload;
   }

   public final void run() {
      try {
         switch(this.eventType) {
         // Presence confirms the login. If a session exists, a 'U' frame carrying "j2me" is sent
         // first. The connection is then marked healthy: reconnect is enabled and the reconnect
         // and failed-login counters go back to zero.
         case GGMidlet.EV_PRESENCE:
            if (GGMidlet.getSession(this.midlet) != null) {
               RelayConnection session = GGMidlet.getSession(this.midlet);
               session.send(RelayConnection.encodeFrame('U', new String[]{"j2me"}));
            }

            GGMidlet.setStatus(this.midlet, this.text);
            GGMidlet.setStatusDescription(this.midlet, this.description);
            GGMidlet.setReconnectEnabled(this.midlet, true);
            GGMidlet.resetReconnectCount(this.midlet, 0);
            GGMidlet.resetFailedLogins(this.midlet, 0);
            // After a reconnect the existing list is only refreshed and the flag is cleared. A
            // first login shows the list instead.
            if (GGMidlet.isReconnecting(this.midlet)) {
               GGMidlet.clearReconnecting(this.midlet, false);
               GGMidlet.refreshContactList(this.midlet);
            } else {
               GGMidlet.showContactList(this.midlet);
            }
            break;
         case GGMidlet.EV_CONTACTS:
            // The contacts map is cleared and rebuilt, keyed by boxed id. If the array holds the
            // same id twice, the later contact replaces the earlier one.
            Contact[] contacts = (Contact[])this.payload;
            GGMidlet.getContacts(this.midlet).clear();

            for(int i = 0; i < contacts.length; ++i) {
               GGMidlet.getContacts(this.midlet).put(new Long(contacts[i].id), contacts[i]);
            }

            GGMidlet.refreshContactList(this.midlet);
            // A chat id stored before the list arrived is cleared first and then reopened, so it
            // opens once and not again on the next list.
            if (GGMidlet.getOpenChatId(this.midlet) != 0L) {
               long chatId = GGMidlet.getOpenChatId(this.midlet);
               GGMidlet.clearOpenChatId(this.midlet, 0L);
               GGMidlet.openChat(this.midlet, chatId);
            }
            break;
         case GGMidlet.EV_CONTACT_STATUS:
            Contact contact;
            // A status for an id missing from the map is dropped. No contact is created for it.
            if ((contact = (Contact)GGMidlet.getContacts(this.midlet).get(this.contactId)) != null) {
               contact.status = this.text;
               contact.description = this.description;
               GGMidlet.refreshContactList(this.midlet);
            }
            break;
         case GGMidlet.EV_MESSAGE:
            GGMidlet.incrementMessagesReceived(this.midlet);

            // każdy etap zapisuje swoją nazwę, aby błąd dało się przypisać do etapu
            try {
               GGMidlet.setLastNotice(this.midlet, "kontakt");
               Long key;
               // A message from an unknown id adds a bare Contact holding only the id, so the chat
               // and the list have an entry to show.
               if (!GGMidlet.getContacts(this.midlet).containsKey(key = Long.valueOf(this.contactId))) {
                  Contact newContact;
                  (newContact = new Contact()).id = this.contactId;
                  GGMidlet.getContacts(this.midlet).put(key, newContact);
               }
            } catch (Throwable e) {
               GGMidlet.setLastError(this.midlet, "kontakt: " + e);
            }

            MessageLog chat = null;
            boolean added = false;

            try {
               GGMidlet.setLastNotice(this.midlet, "chatFor");
               chat = GGMidlet.getChat(this.midlet, this.contactId);
               GGMidlet.setLastNotice(this.midlet, "chat.add");
               String shown = this.text;
               FileLink link;
               // When FileLink recognises the text as a file link, the message shows a placeholder
               // instead: optional context, "zdjęcie" or "plik", the name and a readable size.
               if ((link = FileLink.parse(this.text)) != null) {
                  StringBuffer buffer = new StringBuffer().append(link.context.length() > 0 ? link.context + "\n" : "").append("[").append("image".equals(link.type) ? "zdjęcie" : "plik").append("] ").append(link.name).append(" (");
                  long size;
                  String sizeText;
                  // Sizes under 1024 are shown in bytes, under 1048576 in whole truncated KB, and
                  // otherwise in MB with one decimal. For example, 2000 gives 1 KB. 1572864 gives
                  // 15728640 / 1048576 = 15, which is 1 and 5, shown as "1.5 MB".
                  if ((size = link.size) < 1024L) {
                     sizeText = size + " B";
                  } else {
                     long scaled;
                     if (size < 1048576L) {
                        scaled = size / 1024L;
                        sizeText = scaled + " KB";
                     } else {
                        // rozmiar w dziesiątych częściach MB
                        scaled = size * 10L / 1048576L;
                        long whole = scaled / 10L;
                        scaled = scaled % 10L;
                        sizeText = whole + "." + scaled + " MB";
                     }
                  }

                  shown = buffer.append(sizeText).append("), otwórz na komputerze").toString();
               } else if (this.text.startsWith("ggm-e2e1:")) {
                  shown = "[wiadomość zaszyfrowana end-to-end: otwórz w nowszej aplikacji lub na komputerze]";
               }

               // added becomes true only after addMessage and the counter succeed. A failure
               // anywhere above leaves it false, which forces the alert below.
               chat.addMessage(Long.toString(this.contactId), shown, (Long)this.payload);
               GGMidlet.incrementMessagesInChatWindow(this.midlet);
               added = true;
               // The unread count grows only when the message lands in a chat that is not the
               // active one.
               if (GGMidlet.getActiveChat(this.midlet) != chat) {
                  ++chat.unread;
               }
            } catch (Throwable e) {
               GGMidlet.setLastError(this.midlet, "okno rozmowy (" + GGMidlet.getLastNotice(this.midlet) + "): " + e);
            }

            try {
               GGMidlet.setLastNotice(this.midlet, "lista");
               GGMidlet.refreshContactList(this.midlet);
            } catch (Throwable e) {
               GGMidlet.setLastError(this.midlet, "lista: " + e);
            }

            // An alert is shown when the message could not be added or its chat is not the one in
            // front. It returns to the active chat's form, or to the contact list when no chat is
            // open.
            if (!added || GGMidlet.getActiveChat(this.midlet) != chat) {
               try {
                  GGMidlet.setLastNotice(this.midlet, "alert");
                  Displayable target = GGMidlet.getActiveChat(this.midlet) != null ? GGMidlet.getActiveChat(this.midlet).form : GGMidlet.getContactList(this.midlet);
                  GGMidlet.showAlert(this.midlet, "Wiadomość od " + this.contactId, this.text, target);
               } catch (Throwable e) {
                  GGMidlet.setLastError(this.midlet, "alert: " + e);
               }
            }

            // The sound and a 200 ms vibration are optional. A failure is only recorded, so it
            // cannot disturb the message already stored.
            if (GGMidlet.isSoundEnabled(this.midlet)) {
               try {
                  AlertType.ALARM.playSound(GGMidlet.getDisplay(this.midlet));
                  GGMidlet.getDisplay(this.midlet).vibrate(200);
               } catch (Throwable e) {
                  GGMidlet.setLastError(this.midlet, "dźwięk: " + e);
               }
            }
            break;
         case GGMidlet.EV_COMMAND_REFUSED:
            // Empty refusal text shows nothing.
            if (this.text.length() > 0) {
               GGMidlet.showAlert(this.midlet, "Błąd", this.text, GGMidlet.getActiveChat(this.midlet) != null ? GGMidlet.getActiveChat(this.midlet).form : GGMidlet.getContactList(this.midlet));
            }
            break;
         case GGMidlet.EV_DISCONNECTED:
            // During a deliberate close the disconnect only clears the active chat. Otherwise
            // handleDisconnect receives the reason text.
            if (GGMidlet.isClosing(this.midlet)) {
               GGMidlet.clearActiveChat(this.midlet, null);
            } else {
               GGMidlet.handleDisconnect(this.midlet, this.text);
            }
            break;
         case GGMidlet.EV_UPDATE_AVAILABLE:
            GGMidlet.setNewVersion(this.midlet, this.text);
            // The version is always stored. The alert appears only while the initial-sync flag is
            // still false and a contact list exists to return to, and setting the flag prevents a
            // second alert.
            if (!GGMidlet.isInitialSyncDone(this.midlet) && GGMidlet.getContactList(this.midlet) != null) {
               GGMidlet.setInitialSyncDone(this.midlet, true);
               GGMidlet.showAlert(this.midlet, "Nowa wersja " + this.text, "Zainstaluj ją kablem USB: pliki JAR i JAD są na serwerze (adres w panelu WWW).", GGMidlet.getActiveChat(this.midlet) != null ? GGMidlet.getActiveChat(this.midlet).form : GGMidlet.getContactList(this.midlet));
            }
            break;
         case GGMidlet.EV_CONTACT_REQUEST:
            // Requests queue in arrival order. advanceRequests runs unless the request list is
            // already on screen.
            GGMidlet.getPendingRequests(this.midlet).addElement(Long.valueOf(this.contactId));
            if (GGMidlet.getRequestList(this.midlet) == null || GGMidlet.getDisplay(this.midlet).getCurrent() != GGMidlet.getRequestList(this.midlet)) {
               GGMidlet.advanceRequests(this.midlet);
            }
         }

      } catch (Throwable e) {
         // Any failure outside the message stages is recorded as type@stage: exception, for
         // example "4@lista: ...".
         GGMidlet.setLastError(this.midlet, "" + this.eventType + "@" + GGMidlet.getLastNotice(this.midlet) + ": " + e);
      }
   }
}
