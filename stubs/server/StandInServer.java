/*
 * Stand-in of the SDK's report server and recognition gateway, which can't be had. One JDK-only
 * program: java stubs/server/StandInServer.java PORT stubs/server/people.json
 * The SDK reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it
 * answers whatever host a request names, by path:
 *   /b, /qos                           usage and timing reports: printed, one line each
 *   /apis/public/gateway/ar            face crops ("images" parts): the person of people.json whose
 *                                      colour is nearest the crop's mean colour, within a fixed
 *                                      distance, is recognised (recognizeCode 0), otherwise 11
 *   /apis/public/gateway/ar/focused    a whole frame ("image" part): each person whose colour covers
 *                                      at least 2 % of it
 * Recognition by colour stands in for the gateway's face recognition.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    static final double MAX_DISTANCE = 60;
    static final double MIN_SHARE = 0.02;
    static final String[] PERSON_FIELDS = {"id", "name", "type", "image", "birthday", "occupation", "circleId", "relatedVideos", "confidence"};

    static List<Map<String, Object>> people;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        people = asPeople(new Json(Files.readString(Path.of(args[1]))).value());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in server on 127.0.0.1:" + port + " with " + people.size() + " people");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> asPeople(Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object person : (List<Object>) value) {
            list.add((Map<String, Object>) person);
        }
        return list;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String reply;
        int code = 200;
        try {
            if (path.equals("/b") || path.equals("/qos")) {
                System.out.println(path + " " + new String(body, StandardCharsets.UTF_8));
                reply = "ok";
            } else if (path.equals("/apis/public/gateway/ar")) {
                reply = answerFaces(parts(contentType, body));
            } else if (path.equals("/apis/public/gateway/ar/focused")) {
                reply = answerFrame(parts(contentType, body));
            } else {
                code = 404;
                reply = "no such path";
            }
        } catch (Exception e) {
            code = 500;
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Each multipart part as {name, fileName, content}. */
    static List<Object[]> parts(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        List<Object[]> parts = new ArrayList<>();
        for (String section : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = section.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = section.substring(0, split);
            byte[] content = section.substring(split + 4, section.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(new Object[]{attribute(head, "name"), attribute(head, "filename"), content});
        }
        return parts;
    }

    static String attribute(String head, String name) {
        int at = head.indexOf(" " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    static String answerFaces(List<Object[]> parts) throws IOException {
        List<String> answers = new ArrayList<>();
        for (Object[] part : parts) {
            if (!"images".equals(part[0])) {
                continue;
            }
            List<double[]> pixels = pixels((byte[]) part[2]);
            double[] mean = new double[3];
            for (double[] pixel : pixels) {
                for (int i = 0; i < 3; i++) {
                    mean[i] += pixel[i] / pixels.size();
                }
            }
            Map<String, Object> nearest = null;
            double best = MAX_DISTANCE;
            for (Map<String, Object> person : people) {
                double d = distance(mean, colour(person));
                if (d < best) {
                    best = d;
                    nearest = person;
                }
            }
            String fileName = "\"fileName\":" + quote((String) part[1]);
            if (nearest == null) {
                answers.add("{" + fileName + ",\"recognizeCode\":11,\"result\":{}}");
            } else {
                StringBuilder result = new StringBuilder();
                for (String field : PERSON_FIELDS) {
                    result.append(result.length() == 0 ? "" : ",").append(quote(field)).append(":").append(json(nearest.get(field)));
                }
                answers.add("{" + fileName + ",\"recognizeCode\":0,\"result\":{" + result + "}}");
            }
        }
        return "{\"code\":\"A00000\",\"data\":{\"people\":[" + String.join(",", answers) + "]}}";
    }

    static String answerFrame(List<Object[]> parts) throws IOException {
        List<String> found = new ArrayList<>();
        for (Object[] part : parts) {
            if (!"image".equals(part[0])) {
                continue;
            }
            List<double[]> pixels = pixels((byte[]) part[2]);
            for (Map<String, Object> person : people) {
                int near = 0;
                for (double[] pixel : pixels) {
                    near += distance(pixel, colour(person)) < MAX_DISTANCE ? 1 : 0;
                }
                double share = near / (double) pixels.size();
                if (share >= MIN_SHARE) {
                    found.add("{\"feature\":" + json(person.get("type")) + ",\"label\":" + json(person.get("name"))
                            + ",\"confidence\":" + Math.round(share * 100) + ",\"result\":[" + json(person.get("id")) + "]}");
                }
            }
        }
        return "{\"code\":\"A00000\",\"data\":{\"recognization\":[" + String.join(",", found) + "]}}";
    }

    /** The red, green and blue of each pixel of a JPEG or PNG image. */
    static List<double[]> pixels(byte[] encoded) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(encoded));
        List<double[]> pixels = new ArrayList<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                pixels.add(new double[]{(argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF});
            }
        }
        return pixels;
    }

    @SuppressWarnings("unchecked")
    static double[] colour(Map<String, Object> person) {
        List<Object> values = (List<Object>) person.get("colour");
        return new double[]{(Double) values.get(0), (Double) values.get(1), (Double) values.get(2)};
    }

    static double distance(double[] a, double[] b) {
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }

    static String json(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A small reader of the JSON in people.json: objects, arrays, strings, numbers, true, false, null. */
    static class Json {
        final String text;
        int at = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                do {
                    String key = (String) value();
                    next();
                    map.put(key, value());
                } while (next() == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next() == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if (ch == 'n' || ch == 't') {
                            ch = ch == 'n' ? '\n' : '\t';
                        }
                    }
                    out.append(ch);
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",]} \r\n\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : word.equals("null") ? null : (Object) Double.valueOf(word);
        }

        /** Skips blanks and returns the next character, consuming it. */
        char next() {
            skip();
            return text.charAt(at++);
        }

        void skip() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
