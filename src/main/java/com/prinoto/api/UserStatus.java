/*
 * Account states a User holds; parceling stores each by constant name.
 */
package com.prinoto.api;

public enum UserStatus {

    NEW,
    WAITING,
    SCREENING,
    READY,
    OK,
    DISCARDED,
    BANNED,
    DELETED
}
