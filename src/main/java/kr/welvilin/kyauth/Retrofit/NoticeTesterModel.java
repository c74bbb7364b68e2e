/*
 * Plain Gson data holder for one notice-tester record. Gson fills the fields by their
 * @SerializedName keys, and the constructor and setters let code build or edit a record directly.
 */
package kr.welvilin.kyauth.Retrofit;

import com.google.gson.annotations.SerializedName;

public class NoticeTesterModel {
    /**
     * The JSON key "id" lands in testerId, and "userNickName" below differs in case from its
     * field. Renaming a key means changing the annotation, not the field.
     */
    @SerializedName("id")
    private String testerId;

    @SerializedName("userId")
    private String userId;

    @SerializedName("userNickName")
    private String userNickname;

    /**
     * Timestamps stay raw strings and are never parsed here. deletedAt stays null when Gson reads
     * a record whose key is absent or null.
     */
    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("deleted_at")
    private String deletedAt;

    public NoticeTesterModel(String testerId, String userId, String userNickname, String createdAt, String deletedAt) {
        this.testerId = testerId;
        this.userId = userId;
        this.userNickname = userNickname;
        this.createdAt = createdAt;
        this.deletedAt = deletedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public String getTesterId() {
        return testerId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setTesterId(String testerId) {
        this.testerId = testerId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }
}
