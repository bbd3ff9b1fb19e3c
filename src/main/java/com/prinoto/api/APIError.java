package com.prinoto.api;

/**
 * A non-2xx answer of the server, whose body is {"error": "<APIErrorID>", "message": "..."}.
 */
public class APIError {

    public APIErrorID id;
    public String message;

    public APIError(APIErrorID id, String message) {
        this.id = id;
        this.message = message;
    }
}
