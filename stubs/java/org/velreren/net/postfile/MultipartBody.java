/*
 * Replacement of the maker's HTTP library (not served): a multipart/form-data request body.
 */
package org.velreren.net.postfile;

import org.velreren.net.Request;

import java.io.IOException;

public class MultipartBody implements Request.Body {
    private final MultipartEntity entity;
    private String fileContentType = "application/octet-stream";

    private MultipartBody(MultipartEntity entity) {
        this.entity = entity;
    }

    public MultipartEntity getBody() {
        return entity;
    }

    /**
     * The content type of the file parts.
     */
    public void setContentType(String contentType) {
        fileContentType = contentType;
    }

    @Override
    public String contentType() {
        return "multipart/form-data; boundary=" + entity.boundary;
    }

    @Override
    public byte[] content() throws IOException {
        return entity.toBytes(fileContentType);
    }

    public static class Builder {
        private final MultipartEntity entity = new MultipartEntity();

        public Builder addParams(String name, String value) {
            entity.addParam(name, value);
            return this;
        }

        public MultipartBody build() {
            return new MultipartBody(entity);
        }
    }
}
