/*
 * A Gson model for one notice. The SerializedName annotations map the JSON keys onto private
 * fields that only getters expose, so other code can read a notice but never change one.
 */
package kr.welvilin.kyauth.Retrofit;

import com.google.gson.annotations.SerializedName;

/**
 * One released notice as the server's releasedNotice list gives it. created_at is an ISO-8601
 * string, so comparing the raw strings orders notices by time.
 */
public class NoticeModel {
    @SerializedName("_id")
    private String noticeId;

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @SerializedName("created_at")
    private String createdAt;

    public String getNoticeId() {
        return noticeId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /** The date part of created_at (yyyy-MM-dd), or "" when there is none. */
    public String getCreatedAtWithForm() {
        // Takes at most 10 characters: a 25-character value yields its first 10, and a 7-character
        // one is returned whole.
        return createdAt == null ? "" : createdAt.substring(0, Math.min(10, createdAt.length()));
    }
}
