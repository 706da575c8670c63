/*
 * Replacement of the maker's HTTP library (not served): the fields and files of a
 * multipart/form-data body.
 */
package org.velreren.net.postfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartEntity {
    final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final List<String[]> params = new ArrayList<>();
    private final List<Object[]> files = new ArrayList<>();

    void addParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void addFileInfo(String name, String fileName, byte[] content) {
        files.add(new Object[]{name, fileName, content});
    }

    /**
     * Writes every field, then every file part with the given content type.
     */
    byte[] toBytes(String fileContentType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] param : params) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0] + "\"\r\n\r\n"
                    + (param[1] == null ? "" : param[1]) + "\r\n");
        }
        for (Object[] file : files) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[0] + "\"; filename=\""
                    + file[1] + "\"\r\nContent-Type: " + fileContentType + "\r\n\r\n");
            out.write((byte[]) file[2]);
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
