/*
 * Two genders with the one-letter codes M and F. Gson maps the JSON codes through SerializedName,
 * and updateDetails sends the code held in name.
 */
package com.prinoto.api;

import com.google.gson.annotations.SerializedName;

public enum UserGender {
    @SerializedName("M") MALE("M"),
    @SerializedName("F") FEMALE("F");

    final String name;

    UserGender(String name) {
        this.name = name;
    }

    /**
     * An instance method, so it needs an existing constant to call. Any other code, lowercase
     * included, throws, and a null name throws NullPointerException from the switch.
     */
    public UserGender getByName(String name) throws IllegalArgumentException {
        UserGender gender;
        switch (name) {
            case "M":
                gender = MALE;
                break;
            case "F":
                gender = FEMALE;
                break;
            default:
                throw new IllegalArgumentException("User gender '" + name + "' is not valid");
        }
        return gender;
    }

    public String getName() {
        return this.name;
    }
}
