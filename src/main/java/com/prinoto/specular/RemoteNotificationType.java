/*
 * Lists the notification kinds and ties each one to the lowercase string used in notification data
 * and in parcels; the SerializedName annotations give Gson the same strings. getByName turns a
 * string into a constant and getName gives the string back, so a value survives a round trip:
 * "goto_web" becomes GOTO_WEB, which gives back "goto_web".
 */
package com.prinoto.specular;

import com.google.gson.annotations.SerializedName;

public enum RemoteNotificationType {
    @SerializedName("new_request")  NEW_REQUEST  ("new_request"),
    @SerializedName("new_reply")    NEW_REPLY    ("new_reply"),
    @SerializedName("revoke_request")  REVOKE_REQUEST  ("revoke_request"),
    @SerializedName("no_reply")    NO_REPLY    ("no_reply"),
    @SerializedName("request_updated") REQUEST_UPDATED ("request_updated"),
    @SerializedName("goto_tips")    GOTO_TIPS    ("goto_tips"),
    @SerializedName("goto_web")    GOTO_WEB    ("goto_web");

    /**
     * The wire string, distinct from the uppercase constant name that name() and toString()
     * return.
     */
    final String name;

    private RemoteNotificationType(String name) {
        this.name = name;
    }

    /**
     * Matching is exact and case sensitive. Any other string throws IllegalArgumentException, and
     * a null string throws NullPointerException from the switch.
     */
    static public RemoteNotificationType getByName(String name) throws IllegalArgumentException {
        RemoteNotificationType type;
        switch (name) {
            case "new_request":
                type = NEW_REQUEST;
                break;
            case "new_reply":
                type = NEW_REPLY;
                break;
            case "revoke_request":
                type = REVOKE_REQUEST;
                break;
            case "no_reply":
                type = NO_REPLY;
                break;
            case "request_updated":
                type = REQUEST_UPDATED;
                break;
            case "goto_tips":
                type = GOTO_TIPS;
                break;
            case "goto_web":
                type = GOTO_WEB;
                break;
            default:
                throw new IllegalArgumentException("Remote notification type '" + name + "' is not valid");
        }

        return type;
    }

    public String getName() {
        return name;
    }
}
