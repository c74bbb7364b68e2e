package h.r.a;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;
import java.io.Reader;

public final class c_2<T> implements Converter<ResponseBody, T> {
  public final Gson a;
  public final TypeAdapter<T> b;

  public c_2(Gson gson, TypeAdapter<T> adapter) {
    this.a = gson;
    this.b = adapter;
  }

  /**
   * Parses the whole body as one document; the body is closed in the finally block whether parsing
   * succeeds or throws.
   */
  @Override public T convert(ResponseBody body) throws IOException {
    // The body's reader decodes with the declared charset (UTF-8 by default) and is cached on it.
    Reader reader = body.charStream();
    JsonReader jsonReader = a.newJsonReader(reader);
    T result;
    try {
      // "value" need to close
      result = this.b.read(jsonReader);
      // Trailing content after the first value is an error, not silently dropped.
      if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
        throw new JsonIOException("JSON document was not fully consumed.");
      }
    } finally {
      body.close();
    }
    return result;
  }
}
