package app.listeners;

import kr.welvilin.kyauth.activity.activity_main;

/**
 * The outcome is not used; response.b() is called and its value dropped.
 */
public class MainIdleCallback implements h.d_2<e.f0> {

    public MainIdleCallback(final activity_main activity) {
    }

    @Override
    public void b(h.b_2<e.f0> call, h.n<e.f0> response) {
        response.b();
    }

    @Override
    public void a(h.b_2<e.f0> call, Throwable t) {
    }
}
