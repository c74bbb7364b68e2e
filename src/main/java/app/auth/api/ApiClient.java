/*
 * Holds one static Retrofit reference; nothing in this class assigns it.
 */
package app.auth.api;

import retrofit2.Retrofit;

public class ApiClient {
    public static Retrofit retrofit;
}
