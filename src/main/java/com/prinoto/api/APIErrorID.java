package com.prinoto.api;

/**
 * The "error" value of the server's error bodies.
 */
public enum APIErrorID {
    APIErrorWrongCredentials,
    APIErrorUserAlreadyExists,
    APIErrorExceededRequestsLimit,
    APIErrorAbuseAlreadyReported,
    APIErrorNotAuthenticated,
    APIErrorNotFound,
    APIErrorBadRequest,
    APIErrorForbidden,
    APIErrorSignupDisabled,
    APIErrorUnknown
}
