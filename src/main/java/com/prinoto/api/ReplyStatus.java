/*
 * Reply states; Reply parcels them by name() and restores them with valueOf.
 */
package com.prinoto.api;

public enum ReplyStatus {
    OK, CANCELED, REPORTED
}
