package h.r.a;

import c.b.b.i;
import c.b.b.x;
import c.b.b.c0.c_2;

import app.http.a0;
import app.http.u;

import f.f_2;

import h.e_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public final class b_2<T> implements e_2 {
  public static final u a = u.a("application/json; charset=UTF-8");
  public static final Charset b = Charset.forName("UTF-8");

  public final i c;
  public final x<T> d;

  public b_2(i gson, x<T> adapter) {
    this.c = gson;
    this.d = adapter;
  }

  /**
   * Writes value into an in-memory buffer as UTF-8, then wraps the bytes with media type a.
   */
  @Override public Object a(Object value) throws IOException {
    f_2 buffer = new f_2();
    Writer writer = new OutputStreamWriter(new f.e_2(buffer), b);
    c_2 jsonWriter = new c_2(writer);
    jsonWriter.j = false;
    this.d.b(jsonWriter, (T) value);
    // Close before reading the buffer so every character written so far has reached it.
    jsonWriter.close();
    return new a0(a, buffer.N());
  }
}
