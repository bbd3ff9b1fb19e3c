/*
 * Describes a language by its code plus English and local names, filled by Gson from name_eng and
 * name_local. It can be passed as a Parcelable, with fields in code, English, local order.
 * Equality and hashing use only code. getPlatformLanguages asks the shared APIClient for
 * /languages and hands the caller a map built from the response's platform object, or forwards the
 * exception on failure.
 */
package com.prinoto.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.prinoto.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import okhttp3.Response;

public class Lang implements Parcelable {

    public String code;
    @SerializedName("name_eng")
    public String nameEng;
    @SerializedName("name_local")
    public String nameLocal;

    //region Parcelable
    public Lang(Parcel in) {
        code = in.readString();
        nameEng = in.readString();
        nameLocal = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(nameEng);
        dest.writeString(nameLocal);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Lang>() {
        @Override
        public Lang createFromParcel(Parcel in) {
            return new Lang(in);
        }

        @Override
        public Lang[] newArray(int size) {
            return new Lang[size];
        }
    };
    //endregion

    public Lang() {}

    @Override
    public boolean equals(Object object) {
        // Languages with a null code are equal only when they are the same instance.
        return this == object || object instanceof Lang && code != null && code.equals(((Lang)object).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static void getPlatformLanguages(GetPlatformLanguagesCallback callback) {
        APIClient apiClient = APIClient.getInstance(); // Get BS API single instance

        APIClientCallback apiCallback = new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                // The platform object is read as string-to-string pairs, then passed through
                // Utils.reverseHashMap before it reaches the callback.
                HashMap<String,String> platformLangs = new Gson().fromJson(
                        responseObject.getAsJsonObject("platform"),
                        new TypeToken< HashMap<String, String> >(){}.getType());

                if (callback != null)
                    callback.onSuccess(Utils.reverseHashMap(platformLangs));
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    // Only the exception reaches the caller; the APIError argument is not
                    // forwarded.
                    callback.onFailure(exception);
                }
            }
        };
        apiClient.GET("/languages", apiCallback, false);
    }

    /**
     * Callback for getPlatformLanguages; its map-taking onSuccess still calls the base onSuccess,
     * so onCompletion runs.
     */
    public static class GetPlatformLanguagesCallback extends Callback{
        public void onSuccess(HashMap<String, String> prefixToNameLocal) { super.onSuccess(); };
    }
}
