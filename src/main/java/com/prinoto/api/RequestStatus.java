/*
 * Lists the request states that Request parses from server responses and parcels by name.
 */
package com.prinoto.api;

public enum RequestStatus{
	OK, CANCELED, SOLVED, UNSOLVED, REPORTED
}
