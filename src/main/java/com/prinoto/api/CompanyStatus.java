/*
 * Company states, with a name lookup that Company uses when it rebuilds itself from a Parcel.
 */
package com.prinoto.api;

import com.google.gson.annotations.SerializedName;

public enum CompanyStatus {
    @SerializedName("OK") OK("OK"),
    @SerializedName("DELETED") DELETED("DELETED");

    final String name;

    CompanyStatus(String name) {
        this.name = name;
    }

    /**
     * Maps "OK" or "DELETED" to its constant; any other text throws IllegalArgumentException, and
     * a null name throws NullPointerException from the switch.
     */
    public static CompanyStatus getByName(String name) throws IllegalArgumentException {
        CompanyStatus result;
        switch (name) {
            case "OK":
                result = OK;
                break;
            case "DELETED":
                result = DELETED;
                break;
            default:
                throw new IllegalArgumentException("Company status '" + name + "' is not valid");
        }
        return result;
    }

    public String getName() { return name; }
}
