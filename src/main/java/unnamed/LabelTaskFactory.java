package unnamed;

import gg.GGMidlet;

import java.io.IOException;

public final class LabelTaskFactory implements ConnectionFactory
{
    private final String label;
    private final int maxCount;
    
    public LabelTaskFactory(final GGMidlet midlet, final String label, final int maxCount) {
        this.label = label;
        this.maxCount = maxCount;
    }
    
    @Override
    public final StreamConnection openConnection() throws IOException {
        return new SocketStreamConnection(this.label, this.maxCount);
    }
}
