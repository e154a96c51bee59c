package com.rallalia.mobappcreator.HelperClasses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Small client of the builder's web service (the shop module's categories and items): GET
 * requests of the service's base URL plus a method name and URL-encoded query parameters.
 */
public class WebService {

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_REDIRECTS = 5;

    private final String webServiceUrl;

    /**
     * @param serviceUrl base URL of the service, e.g. "https://service.example/api/v3/"
     */
    public WebService(String serviceUrl) {
        webServiceUrl = serviceUrl;
    }

    /**
     * GETs baseUrl + methodName + "?" + the parameters.
     *
     * @param methodName appended to the base URL ("" for the base URL itself)
     * @param params     query parameters; a null value is sent empty
     * @return the response body, or null when the request failed or the status was not 200
     */
    public String webGet(String methodName, Map<String, String> params) {
        // The base URL must end with "/", since the method name is appended as is: ".../api/v3/" +
        // "items" gives ".../api/v3/items".
        StringBuilder url = new StringBuilder(webServiceUrl);
        if (methodName != null) {
            url.append(methodName);
        }
        if (params != null) {
            boolean first = true;
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Parameters appear in the map's iteration order.
                url.append(first ? '?' : '&');
                first = false;
                // URLEncoder uses form encoding: "a b&c" is sent as "a+b%26c".
                url.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        try {
            return get(url.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encode(String value) {
        try {
            // A null value is sent as "key=".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows redirects, also between http and https, which HttpURLConnection does not. */
    private static String get(String address) throws IOException {
        String location = address;
        // Up to MAX_REDIRECTS redirects are followed, so at most 6 requests are made; after that
        // the result is null.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Redirects are handled here because the connection's own following does not cross
                // between http and https.
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) {
                        return null;
                    }
                    location = new URL(new URL(location), next).toString();
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // A network failure throws an IOException here, which webGet turns into null.
                return readBody(connection.getInputStream());
            } finally {
                // Every redirect step opens and disconnects its own connection, and each step gets
                // the 10-second connect and read timeouts.
                connection.disconnect();
            }
        }
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
