/*
 * Connection factory for a fixed host and port: each openConnection call builds a new
 * SocketStreamConnection to them, and any IOException reaches the caller.
 */
package unnamed;

import gg.GGMidlet;

import java.io.IOException;

public final class LabelTaskFactory implements ConnectionFactory
{
    private final String host;
    private final int port;
    
    public LabelTaskFactory(final GGMidlet midlet, final String host, final int port) {
        this.host = host;
        this.port = port;
    }
    
    @Override
    public final StreamConnection openConnection() throws IOException {
        return new SocketStreamConnection(this.host, this.port);
    }
}
