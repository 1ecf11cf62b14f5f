/*
 * Sends registration and check requests to a licence server and turns its JSON reply into a
 * LicenseApiResponse. register and check each put their fields into an ordered map and hand it to
 * post with a path. post joins that path to the base address, sends the map as a UTF-8 JSON body
 * and parses the reply body.
 */
package main;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

// Client of the program's licence server; its address is the LICENSE_API_URL setting.
public class LicenseApiClient {

    private static final Gson GSON = new Gson();

    /**
     * Gson fills these fields by matching the reply's JSON keys by name. Keys absent from the
     * reply leave null, 0 or false.
     */
    public static class LicenseApiResponse {
        public String status;
        public int isSignup;
        public boolean allowOpen;
        public boolean exitApp;
        public boolean openSignupPage;
        public String messageType;
        public String messageTitle;
        public String message;
        public String schoolName;
        public String schoolCity;
    }

    public static LicenseApiResponse register(String schoolName, String schoolPhone, String schoolCity,
            String programCode, String deviceID, String appVersion) throws Exception {
        // LinkedHashMap keeps insertion order, so the JSON fields are written in the order they
        // are put.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("schoolName", schoolName);
        body.put("schoolPhone", schoolPhone);
        body.put("schoolCity", schoolCity);
        body.put("programCode", programCode);
        body.put("deviceID", deviceID);
        body.put("appVersion", appVersion);
        return post("/register", body);
    }

    public static LicenseApiResponse check(String schoolPhone, String programCode, String deviceID,
            String appVersion) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("schoolPhone", schoolPhone);
        body.put("programCode", programCode);
        body.put("deviceID", deviceID);
        body.put("appVersion", appVersion);
        return post("/check", body);
    }

    private static LicenseApiResponse post(String path, Map<String, String> body) throws Exception {
        String baseUrl = System.getenv("LICENSE_API_URL");
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalStateException("LICENSE_API_URL is not set");
        }

        // Trailing slashes are stripped before the path is appended, so a base ending in "api//"
        // plus "/check" becomes "api/check" with a single slash.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                .build();

        // Any status code reaches the parse step. A send failure or the 15-second timeout is
        // thrown to the caller.
        HttpResponse<String> response = HttpClient.newHttpClient()
                .send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        return GSON.fromJson(response.body(), LicenseApiResponse.class);
    }
}
