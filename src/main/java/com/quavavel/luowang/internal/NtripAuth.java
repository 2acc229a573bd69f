/*
 * A plain bean with one getter and setter per field and no checks: the strings stay null and port
 * stays 0 until set. Host and port address the caster, source names the mountpoint that is
 * requested, and user and password are sent as the login.
 */
package com.quavavel.luowang.internal;

/**
 * The NTRIP account that the cloud hands out: the caster's address, the mountpoint (source) and
 * the login.
 */
public class NtripAuth {

    private String host;

    private int port;

    private String source;

    private String user;

    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
