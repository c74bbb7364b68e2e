/*
 * Request body holding a fixed ByteString. contentLength is its byte count, and writeTo writes all
 * of it on each call, so the same body can be sent more than once.
 */
package app.http;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.ByteString;

public final class SourceBody extends RequestBody {
    public final MediaType contentType;
    public final ByteString source;

    public SourceBody(@Nullable MediaType contentType, ByteString source) {
        this.contentType = contentType;
        this.source = source;
    }

    @Nullable @Override public MediaType contentType() {
        return contentType;
    }
    @Override public long contentLength() {
        return source.size();
    }
    @Override public void writeTo(BufferedSink sink) throws IOException {
        sink.write(source);
    }
}
