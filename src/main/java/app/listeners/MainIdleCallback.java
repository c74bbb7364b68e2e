package app.listeners;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import okhttp3.ResponseBody;
import kr.welvilin.kyauth.activity.activity_main;

/**
 * The outcome is not used; response.isSuccessful() is called and its value dropped.
 */
public class MainIdleCallback implements Callback<ResponseBody> {

    public MainIdleCallback(final activity_main activity) {
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        response.isSuccessful();
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
    }
}
