/*
 * Replacement of the maker's HTTP library (not served): a text body, sent as a form body.
 */
package org.velreren.net.entity;

import org.velreren.net.Request;

import java.nio.charset.StandardCharsets;

public class StringBody implements Request.Body {
    private final String text;

    public StringBody(String text) {
        this.text = text;
    }

    @Override
    public String contentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] content() {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
