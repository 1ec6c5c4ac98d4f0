package org.xx.armory.commons;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes content to an output stream.
 *
 */
@FunctionalInterface
public interface StreamWriter {

    /**
     * @param out the stream to write to.
     * @throws IOException cannot write.
     */
    void write(final OutputStream out) throws IOException;

}
