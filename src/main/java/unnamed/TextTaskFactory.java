/*
 * Connection factory holding one host and port; every openConnection call returns a new
 * SocketStreamConnection to them, and connection failures surface as IOException.
 */
package unnamed;

import gg.GGMidlet;

import java.io.IOException;

public final class TextTaskFactory implements ConnectionFactory
{
    private final String host;
    private final int port;
    
    public TextTaskFactory(final GGMidlet midlet, final String host, final int port) {
        this.host = host;
        this.port = port;
    }
    
    @Override
    public final StreamConnection openConnection() throws IOException {
        return new SocketStreamConnection(this.host, this.port);
    }
}
