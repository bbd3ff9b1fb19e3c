/*
 * Holds nothing; a parceled User keeps only whether settings existed.
 */
package com.prinoto.api;

public class UserSettings {

}
