/*
 * Per-peer chat view: a Form titled with the peer id, holding a text item with the conversation
 * and a 500-character input, with send and back commands handled by the midlet. addMessage appends
 * a line, keeps only the newest 30, rebuilds the whole text, and brings the form forward only when
 * this log is the midlet's active chat.
 */
package unnamed;

import gg.GGMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MessageLog
{
    private final GGMidlet midlet;
    public final long peerId;
    public final Form form;
    private StringItem messageItem;
    public final TextField input;
    private Vector messages;
    public int unread;
    
    public MessageLog(final GGMidlet midlet, final long peerId) {
        this.midlet = midlet;
        this.messages = new Vector();
        this.peerId = peerId;
        this.form = new Form(Long.toString(peerId));
        this.messageItem = new StringItem(null, "");
        this.input = new TextField("Wiadomo\u015b\u0107", "", 500, 0);
        this.form.append(this.messageItem);
        this.form.append(this.input);
        this.form.addCommand(GGMidlet.getSendCommand(midlet));
        this.form.addCommand(GGMidlet.getBackCommand(midlet));
        this.form.setCommandListener(midlet);
    }
    
    /**
     * The labels passed to setLastNotice mark each stage of the update as it runs.
     */
    public final void addMessage(final String sender, final String text, final long time) {
        GGMidlet.setLastNotice(this.midlet, "clock");
        this.messages.addElement(sender + " " + GGMidlet.formatTime(time) + ": " + text);
        GGMidlet.setLastNotice(this.midlet, "setText");
        // Trims from the front, so the 31st message drops the oldest.
        while (this.messages.size() > 30) {
            this.messages.removeElementAt(0);
        }
        // Entries are joined with a blank line between them and none after the last.
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.messages.size(); ++i) {
            if (i > 0) {
                sb.append("\n\n");
            }
            sb.append((String)this.messages.elementAt(i));
        }
        this.messageItem.setText(sb.toString());
        GGMidlet.setLastNotice(this.midlet, "setCurrent");
        if (GGMidlet.getActiveChat(this.midlet) == this) {
            GGMidlet.getDisplay(this.midlet).setCurrent(this.form);
            GGMidlet.getDisplay(this.midlet).setCurrentItem(this.input);
        }
    }
}
