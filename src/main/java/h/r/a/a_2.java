package h.r.a;

import c.b.b.i;
import c.b.b.x;

import app.http.c0;
import app.http.f0;

import h.e_2;
import h.o;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Factory for body converters; every type, whatever its annotations, gets an adapter from field a,
 * so one i instance serves both directions.
 */
public final class a_2 extends e_2.a_2 {
  /**
   * Builds a factory around a freshly constructed i.
   */
  public static a_2 c() {
    return new a_2(new i());
  }

  public final i a;

  public a_2(i gson) {
    a = gson;
  }

  @Override public e_2<f0, ?> b(Type type, Annotation[] annotations, o retrofit) {
    x<?> adapter = a.b(new c.b.b.b0.a_2<>(type));
    return new c_2<>(a, adapter);
  }

  @Override public e_2<?, c0> a(Type type, Annotation[] parameterAnnotations,
                                                            Annotation[] methodAnnotations, o retrofit) {
    x<?> adapter = a.b(new c.b.b.b0.a_2<>(type));
    return new b_2<>(a, adapter);
  }
}
