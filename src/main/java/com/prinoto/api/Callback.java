/*
 * Success and both failure hooks each call onCompletion, an empty hook that subclasses can
 * override.
 */
package com.prinoto.api;

public class Callback {

    public void onFailure(Exception exception) { this.onCompletion(); };
    public void onFailure(APIError error) { this.onCompletion(); };
    public void onSuccess() { this.onCompletion(); };
    public void onCompletion() {};

}
