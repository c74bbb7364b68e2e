package app.listeners;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import kr.welvilin.kyauth.activity.activity_Karaoke_StoreInfo;

/**
 * Keeps no activity reference; the reply is looked at but changes no state.
 */
public class KaraokeStoreInfoCallback implements Callback<ResponseBody> {
    public KaraokeStoreInfoCallback(activity_Karaoke_StoreInfo activity) {
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        response.isSuccessful();
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
    }
}
