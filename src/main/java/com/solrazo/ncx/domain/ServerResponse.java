package com.solrazo.ncx.domain;

/**
 * The server's answer to a command: its success flag and msgCode.
 */
public class ServerResponse extends MTraderDocument {

    private boolean success;
    private String message;

    public ServerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
