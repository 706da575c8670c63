/*
 * Replacement of the maker's HTTP library (not served): one HTTP request, sent on NetworkManager's
 * pool with java.net.HttpURLConnection, so the JVM's proxy settings apply.
 */
package org.velreren.net;

import com.velreren.net.adapter.NetworkManager;

import org.velreren.net.callback.IHttpCallback;
import org.velreren.net.exception.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Request<T> {

    public enum Method {
        GET,
        POST
    }

    public interface Body {
        String contentType();

        byte[] content() throws IOException;
    }

    private final Builder builder;
    private final Class<T> type;

    private Request(Builder builder, Class<T> type) {
        this.builder = builder;
        this.type = type;
    }

    /**
     * Tries once and then up to maxRetry times more; a 2xx answer's body goes to onResponse,
     * the last failure to onErrorResponse. Callbacks run on the worker thread.
     */
    public void sendRequest(final IHttpCallback<T> callback) {
        NetworkManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpException failure = null;
                for (int attempt = 0; attempt <= builder.maxRetry; attempt++) {
                    String text;
                    try {
                        text = send();
                    } catch (HttpException e) {
                        failure = e;
                        continue;
                    }
                    callback.onResponse(type.cast(text));
                    return;
                }
                callback.onErrorResponse(failure);
            }
        });
    }

    private String send() throws HttpException {
        HttpURLConnection connection = null;
        try {
            String url = builder.url;
            if (builder.query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + builder.query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(builder.method.name());
            if (builder.body != null && builder.method == Method.POST) {
                byte[] content = builder.body.content();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", builder.body.contentType());
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content);
                }
            }
            int code = connection.getResponseCode();
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code / 100 != 2) {
                throw new HttpException("HTTP " + code + " " + text, null);
            }
            return text;
        } catch (IOException | RuntimeException e) {
            throw new HttpException(e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static class Builder {
        private Method method = Method.GET;
        private String url = "";
        private final StringBuilder query = new StringBuilder();
        private Body body;
        private int maxRetry = 0;

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Appended to the URL's query, encoded.
         */
        public Builder addParam(String name, String value) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(name)).append('=').append(encode(value));
            return this;
        }

        public Builder setBody(Body body) {
            this.body = body;
            return this;
        }

        /**
         * Callbacks always run on the worker thread in this replacement.
         */
        public Builder callBackOnWorkThread() {
            return this;
        }

        public Builder maxRetry(int maxRetry) {
            this.maxRetry = maxRetry;
            return this;
        }

        public <T> Request<T> build(Class<T> type) {
            return new Request<>(this, type);
        }

        private static String encode(String value) {
            try {
                return URLEncoder.encode(value == null ? "" : value, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
