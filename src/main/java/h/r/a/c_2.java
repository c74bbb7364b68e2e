package h.r.a;

import c.b.b.i;
import c.b.b.o;
import c.b.b.x;

import app.http.f0;
import app.http.u;

import f.h_2;

import h.e_2;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

public final class c_2<T> implements e_2 {
  public final i a;
  public final x<T> b;

  public c_2(i gson, x<T> adapter) {
    this.a = gson;
    this.b = adapter;
  }

  /**
   * Parses the whole body as one document; the body is closed in the finally block whether parsing
   * succeeds or throws.
   */
  @Override public Object a(Object value) throws IOException {
    f0 body = (f0) value;
    // Reuse the body's cached reader or create one using the declared charset (UTF-8 by default)
    Reader reader = body.a;
    if (reader == null) {
      h_2 source = body.o();
      u contentType = body.m();
      // Fallback when there is no content type, no charset in it, or a name Charset.forName
      // rejects.
      Charset charset = e.i0.c_2.i_2;
      if (contentType != null) {
        try {
          String charsetName = contentType.e;
          if (charsetName != null) {
            charset = Charset.forName(charsetName);
          }
        } catch (IllegalArgumentException ignored) {}
      }
      reader = new f0.a_2(source, charset);
      // Caches the reader on the body so a later read reuses it instead of opening the source
      // again.
      body.a = reader;
    }
    c.b.b.c0.a_2 jsonReader = new c.b.b.c0.a_2(reader);
    jsonReader.c_3 = false;
    Object result;
    try {
      // "value" need to close
      result = this.b.a(jsonReader);
      // Trailing content after the first value is an error, not silently dropped.
      if (jsonReader.Y() != c.b.b.c0.b_2.END_DOCUMENT) {
        throw new o("JSON document was not fully consumed.");
      }
    } finally {
      body.close();
    }
    return result;
  }
}
