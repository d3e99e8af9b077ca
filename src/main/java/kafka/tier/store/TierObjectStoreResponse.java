/*
 * Wraps the stream getObjectStoreFragment returns so try-with-resources releases it.
 */
package kafka.tier.store;

import java.io.IOException;
import java.io.InputStream;

/** The bytes of a fragment read from the store; closing it closes the stream. */
public class TierObjectStoreResponse implements AutoCloseable {
    private final InputStream inputStream;

    public TierObjectStoreResponse(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
