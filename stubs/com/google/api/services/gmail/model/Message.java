// Stand-in for the Gmail API's message model: the raw RFC 2822 message, base64url-encoded.
package com.google.api.services.gmail.model;

public class Message {

    private String raw;

    public String getRaw() {
        return raw;
    }

    public Message setRaw(String raw) {
        this.raw = raw;
        return this;
    }
}
