/*
 * Response body whose content type, length and source are fixed at construction and returned
 * unchanged. ResponseBody's string() reads this one source to the end and then closes it.
 */
package app.http;

import javax.annotation.Nullable;

import okhttp3.MediaType;

import okio.BufferedSource;

public final class BufferedSourceBody extends ResponseBody {
    public final MediaType contentType;
    public final long length;
    public final BufferedSource source;

    /**
     * contentType may be null.
     */
    public BufferedSourceBody(@Nullable MediaType contentType, long length, BufferedSource source) {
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

    @Override public BufferedSource source() {
        return source;
    }
}
