/*
 * The two account types, coded S and VI for Gson through SerializedName; User's isTypeSighted and
 * isTypeVisuallyImpaired compare against these constants.
 */
package com.prinoto.api;

import com.google.gson.annotations.SerializedName;

public enum UserType {
    @SerializedName("S") SIGHTED("S"),
    @SerializedName("VI") VISUALLY_IMPAIRED("VI");

    final String name;

    UserType(String name) {
        this.name = name;
    }

    /**
     * Maps only the exact codes S and VI; anything else throws, null included.
     */
    public UserType getByName(String name) throws IllegalArgumentException {
        UserType type;
        switch (name) {
            case "S":
                type = SIGHTED;
                break;
            case "VI":
                type = VISUALLY_IMPAIRED;
                break;
            default:
                throw new IllegalArgumentException("User type '" + name + "' is not valid");
        }
        return type;
    }

    public String getName() {
        return this.name;
    }
}
