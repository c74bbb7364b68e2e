package app.auth.api;

import h.o;

public class ApiClient {
    /**
     * Shared static field, null until some caller assigns it.
     */
    public static o retrofit;
}
