package app.http;

import javax.annotation.Nullable;

/**
 * Request body over a fixed source, with a content type that may be null.
 */
public final class SourceBody extends RequestBody {
    public final MediaType contentType;
    public final f.i source;

    public SourceBody(@Nullable MediaType contentType, f.i source) {
        this.contentType = contentType;
        this.source = source;
    }

    @Nullable @Override public MediaType contentType() {
        return contentType;
    }
    @Override public long contentLength() {
        return source.k();
    }
    @Override public void writeTo(f.g_2 sink) {
        sink.f(source);
    }
}
