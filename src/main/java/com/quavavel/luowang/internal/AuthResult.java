/*
 * A plain holder for the two parts of the reply: both fields are null until their setter runs, and
 * setCapabilities keeps the very list it is given, so later changes to that list show through
 * here.
 */
package com.quavavel.luowang.internal;

import com.quavavel.luowang.client.Capability;

import java.util.List;

/**
 * The getCapabilities reply: the device's capabilities and its NTRIP account.
 */
public class AuthResult {

    private List<Capability> capabilities;

    private NtripAuth auth;

    public List<Capability> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List<Capability> capabilities) {
        this.capabilities = capabilities;
    }

    public NtripAuth getAuth() {
        return auth;
    }

    public void setAuth(NtripAuth auth) {
        this.auth = auth;
    }
}
