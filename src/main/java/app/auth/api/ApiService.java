/*
 * Declares the server's HTTP endpoints as a Retrofit interface, each method returning an
 * unexecuted Call that the caller runs with execute() or enqueue(). Most replies come back as raw
 * ResponseBody text that callers parse themselves, for example as XML in the login and shop-list
 * loaders. Only the released-notice call is decoded into a typed list, which needs a converter on
 * the Retrofit instance. Authenticated methods take the full Authorization header value, so
 * callers pass the "Bearer " prefix with the token. Request bodies are flat string-to-string maps.
 */
package app.auth.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.Map;
import java.util.List;

import kr.welvilin.kyauth.Retrofit.NoticeModel;

/**
 * Every path begins with "/", so Retrofit resolves it against the host root of the base URL and
 * drops any path segment the base URL carries.
 */
public interface ApiService {

    // Local Join
    @POST("/api/users/join/")
    Call<ResponseBody> joinUser(@Body Map<String, String> body);

    // Local Login
    @POST("/auth/local/")
    Call<ResponseBody> loginLocal(@Body Map<String, String> body);

    /**
     * Like join and login, this sends no Authorization header; the map is serialized as the
     * request body.
     */
    @POST("/api/certifications")
    Call<ResponseBody> registerCertification(@Body Map<String, String> body);

    // 클라이언트 체크
    @POST("/api/users/client/checkUser")
    Call<ResponseBody> checkUser(@Body Map<String, String> body);

    // 딜러 목록 조회
    @GET("/api/msSqlTests/dealerSearchNew")
    Call<ResponseBody> searchDealer(@Query("hp") String hp);

    // 대리점 등록
    @POST("/api/agencyAssistInfos/client/registAgencyNew")
    Call<ResponseBody> registAgency(@Header("Authorization") String auth,
                                    @Body Map<String, String> body);

    // 등록된 대리점 목록
    @POST("/api/closeMemberLists/client/searchMyAgencyNew")
    Call<ResponseBody> searchMyAgency(@Header("Authorization") String auth,
                                      @Body Map<String, String> body);

    @POST("/api/closeMemberLists/client/searchMyAgencyWithDealerNew")
    Call<ResponseBody> searchMyAgencyWithDealer(@Header("Authorization") String auth,
                                                @Body Map<String, String> body);

    // 대리점 삭제
    @POST("/api/agencyAssistInfos/client/deleteAgencyNew")
    Call<ResponseBody> deleteAgency(@Header("Authorization") String auth,
                                    @Body Map<String, String> body);

    @POST("/api/dealerRequestLogs/client/requestToAgentNew")
    Call<ResponseBody> requestToAgent(@Header("Authorization") String auth,
                                      @Body Map<String, String> body);

    @POST("/api/dealerRequestLogs/client/getRequestLogWithAgentNew")
    Call<ResponseBody> getRequestLogWithAgent(@Header("Authorization") String auth,
                                              @Body Map<String, String> body);

    // 거래 넣기
    @POST("/api/dealerTradeLogs/client/tradeRequestNew")
    Call<ResponseBody> requestTrade(@Header("Authorization") String auth,
                                    @Body Map<String, String> body);

    // 거래 요청 목록
    @POST("/api/dealerTradeLogs/client/getTradeWaitListNew")
    Call<ResponseBody> getTradeWaitList(@Header("Authorization") String auth,
                                        @Body Map<String, String> body);

    // 거래 승낙
    @POST("/api/dealerTradeLogs/client/approveTradeNew")
    Call<ResponseBody> approveTrade(@Header("Authorization") String auth,
                                    @Body Map<String, String> body);

    // 거래로그 가져오기
    @POST("/api/dealerTradeLogs/client/getTradeHistoryNew")
    Call<ResponseBody> getTradeHistory(@Header("Authorization") String auth,
                                       @Body Map<String, String> body);

    /**
     * LoginTask calls this with the current session's dealer id as userid and reads the dealer's
     * details from the XML reply.
     */
    @GET("/api/msSqlTests/bt/getUserInfoNew")
    Call<ResponseBody> getUserInfo(@Header("Authorization") String auth,
                                   @Query("userid") String userid);

    // 앱 버전체크
    @GET("/api/mdFives/client/androidVersionCheckNew")
    Call<ResponseBody> checkAndroidVersion(@Query("version") String version, @Query("userCode") String userCode);

    /**
     * Sends no Authorization header; the three query values are passed through exactly as the
     * caller gives them.
     */
    @GET("/api/msSqlTests/bt/kyFirmSmartInfoDataNew")
    Call<ResponseBody> getFirmSmartInfo(@Query("databack") String databack,
                                        @Query("mck3oi") String mck3oi,
                                        @Query("userid") String userid);

    /**
     * Takes no parameters and no header, so it can be called before any token exists.
     */
    @GET("/api/cerLogs/client/serverConnectionTest")
    Call<ResponseBody> testServerConnection();

    @POST("/api/cmdShops/client/postKaraokeListAll")
    Call<ResponseBody> postKaraokeListAll(@Header("Authorization") String auth,
                                          @Body Map<String, String> body);

    @POST("/api/cmdShops/client/getKaraokeListAll")
    Call<ResponseBody> getKaraokeListAll(@Header("Authorization") String auth,
                                         @Body Map<String, String> body);

    @POST("/api/cmdRemotes/client/karaokeInfoUpdateNew")
    Call<ResponseBody> updateKaraokeInfo(@Header("Authorization") String auth,
                                         @Body Map<String, String> body);

    /**
     * Query parameters go into the URL, so binData travels there rather than in a body; the file
     * comes back in the ResponseBody, which the caller has to read and close.
     */
    @GET("/api/msSqlTests/binFileDownloadNew")
    Call<ResponseBody> downloadBinFile(@Header("Authorization") String auth,
                                       @Query("binData") String binData);

    @GET("/api/msSqlTests/ranFileDownloadNew")
    Call<ResponseBody> downloadRanFile(@Header("Authorization") String auth,
                                       @Query("songData") String songData,
                                       @Query("ranData") String ranData);

    @POST("/api/cmdRemotes/client/postKaraokeInfoAll")
    Call<ResponseBody> postKaraokeInfoAll(@Header("Authorization") String auth,
                                          @Body Map<String, String> body);

    @POST("/api/cmdRemotes/client/getKaraokeInfoAll")
    Call<ResponseBody> getKaraokeInfoAll(@Header("Authorization") String auth,
                                         @Body Map<String, String> body);

    @POST("/api/cmdRemotes/client/karaokeInfoOnlyShow")
    Call<ResponseBody> getKaraokeInfoOnlyShow(@Header("Authorization") String auth,
                                              @Body Map<String, String> body);

    /**
     * ShopListLoader calls this with user_dealer_id and userCode and stores the reply's info
     * entries in the local shop table.
     */
    @POST("/api/cmdShops/client/getKaraokeListOnlyShow")
    Call<ResponseBody> getKaraokeListOnlyShow(@Header("Authorization") String auth,
                                              @Body Map<String, String> body);

    // 인증 실패 로그
    @POST("/api/authFailLogs/client/authFailLog")
    Call<ResponseBody> logAuthFail(@Header("Authorization") String auth,
                                   @Body Map<String, String> body);

    /**
     * Retrofit URL-encodes userId into the {userId} path segment, and the reply is converted into
     * NoticeModel objects instead of raw text.
     */
    @GET("/api/notices/releasedNotice/{userId}")
    Call<List<NoticeModel>> getReleasedNotices(@Header("Authorization") String auth, @Path("userId") String userId);
}
