/*
 * Declares a class whose only member is a three-argument constructor.
 */
package app.stream;

import java.io.InputStream;

public class StreamSource {

    public StreamSource(InputStream in, String url, String logMethod) {

    }
}
