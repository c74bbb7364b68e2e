package app.dealer;

import android.os.Handler;

import app.auth.cache.DealerInfo;

/**
 * Authorizes the enabled rooms of shops for the dealer and reports to dataHandler.
 */
public class RemoteAuthThread implements Runnable {
    public Handler handler;
    public AuthState shops;
    public DealerInfo session;

    public RemoteAuthThread(Handler dataHandler, AuthState shops, DealerInfo session) {
        this.handler = dataHandler;
        this.shops = shops;
        this.session = session;
    }

    @Override
    public void run() {
    }
}
