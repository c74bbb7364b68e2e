package app.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.internal.Util;

import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {
    public Reader reader;

    /** Returns the content type of this response body. */
    @Nullable public abstract MediaType contentType();

    /** Returns the length of this response body. */
    public abstract long contentLength();

    /** Returns the source for the content of this body. */
    public abstract BufferedSource source();

    /**
     * Reads the whole body as a string, decoded with the charset named by the content type when
     * it names a valid one and with the default charset otherwise. The source is closed afterwards.
     */
    public final String string() throws IOException {
        // The finally block closes the source even when decoding throws, so string() can be called
        // only once per body.
        BufferedSource bufferedSource = source();
        try {
            MediaType mediaType = contentType();
            Charset charset = StandardCharsets.UTF_8;
            if (mediaType != null) {
                try {
                    String text = mediaType.charset() == null ? null : mediaType.charset().name();
                    if (text != null) {
                        // An unknown or malformed charset name is ignored and the default charset
                        // stays in use.
                        charset = Charset.forName(text);
                    }
                } catch (IllegalArgumentException e) {
                    // Ignore this
                }
            }
            // The charset chosen above is only the fallback handed to detectCharset, which picks
            // the one actually used.
            return bufferedSource.readString(Util.bomAwareCharset(bufferedSource, charset));
        } finally {
            Util.closeQuietly(bufferedSource);
        }
    }

    /** Closes the source of this response body. */
    public void close() {
        Util.closeQuietly(source());
    }

    /** Reads from a source and decodes the bytes into characters. */
    public static final class SourceReader extends Reader {
        public final BufferedSource source;
        public final Charset charset;
        public boolean closed;
        public Reader delegate;

        public SourceReader(BufferedSource source, Charset charset) {
            this.source = source;
            this.charset = charset;
        }

        /**
         * A read after close throws IOException.
         */
        @Override public int read(char[] cbuf, int off, int len) throws IOException {
            if (closed) throw new IOException("Stream closed");

            Reader delegate = this.delegate;
            // The decoding reader is built on the first read, so charset detection waits until
            // data is first asked for.
            if (delegate == null) {
                Charset charset = Util.bomAwareCharset(source, this.charset);
                delegate = this.delegate = new InputStreamReader(
                        source.inputStream(), charset);
            }
            return delegate.read(cbuf, off, len);
        }

        @Override public void close() throws IOException {
            closed = true;
            // Closing the delegate stands in for closing the source once a read has happened;
            // before that the source is closed directly.
            if (delegate != null) {
                delegate.close();
            } else {
                source.close();
            }
        }
    }
}
