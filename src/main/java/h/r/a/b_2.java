package h.r.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public final class b_2<T> implements Converter<T, RequestBody> {
  public static final MediaType a = MediaType.get("application/json; charset=UTF-8");
  public static final Charset b = Charset.forName("UTF-8");

  public final Gson c;
  public final TypeAdapter<T> d;

  public b_2(Gson gson, TypeAdapter<T> adapter) {
    this.c = gson;
    this.d = adapter;
  }

  /**
   * Writes value into an in-memory buffer as UTF-8, then wraps the bytes with media type a.
   */
  @Override public RequestBody convert(T value) throws IOException {
    Buffer buffer = new Buffer();
    Writer writer = new OutputStreamWriter(buffer.outputStream(), b);
    JsonWriter jsonWriter = c.newJsonWriter(writer);
    this.d.write(jsonWriter, value);
    // Close before reading the buffer so every character written so far has reached it.
    jsonWriter.close();
    return RequestBody.create(a, buffer.readByteString());
  }
}
