package app.http;

import javax.annotation.Nullable;

public final class BufferedSourceBody extends ResponseBody {
    public final MediaType contentType;
    public final long length;
    /**
     * Length is fixed when the body is built and is not read from the source.
     */
    public final f.h_2 source;

    public BufferedSourceBody(@Nullable MediaType contentType, long length, f.h_2 source) {
        this.contentType = contentType;
        this.length = length;
        this.source = source;
    }

    @Nullable @Override public MediaType contentType() {
        return contentType;
    }

    @Override public long contentLength() {
        return length;
    }

    /**
     * The same source instance is returned on every call.
     */
    @Override public f.h_2 source() {
        return source;
    }
}
