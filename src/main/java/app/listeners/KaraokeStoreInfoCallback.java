package app.listeners;

import app.http.f0;
import h.b_2;
import h.d_2;
import h.n;
import kr.welvilin.kyauth.activity.activity_Karaoke_StoreInfo;

/**
 * Keeps no activity reference; b() is called on the reply but changes no state.
 */
public class KaraokeStoreInfoCallback implements d_2<f0> {
    public KaraokeStoreInfoCallback(activity_Karaoke_StoreInfo activity) {
    }

    @Override
    public void b(b_2<f0> call, n<f0> response) {
        response.b();
    }

    @Override
    public void a(b_2<f0> call, Throwable t) {
    }
}
