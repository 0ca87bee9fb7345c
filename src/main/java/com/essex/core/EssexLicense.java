package com.essex.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Licence state of the application, asked of the licence and update server at the base URL in
 * the setting license_server. The server answers "valid" or "invalid" to a key, and the latest
 * version as plain text. Only its "valid" activates the application.
 */
public class EssexLicense {
    private static final String SERVER_SETTING = "license_server";
    private static final String DEFAULT_SERVER = "http://product-site.example/license";
    private static final String KEY_SETTING = "license_key";

    private static EssexLicense instance;

    private volatile boolean activated = false;

    public static synchronized EssexLicense getInstance() {
        if (instance == null) {
            instance = new EssexLicense();
        }

        return instance;
    }

    /**
     * Ask the server for a key. A key it does not accept, or no answer, activates nothing.
     * @return true when the server took the key; it is kept then
     */
    public boolean doActivation(String key) {
        boolean valid = isValid("/activate", key);

        if (valid) {
            EssexApp.settings.set(KEY_SETTING, key);
            activated = true;
        }

        return valid;
    }

    /**
     * Ask the server whether the kept key is valid, and set the licence state by its answer.
     */
    public void checkValidate() {
        String key = getWorkingKey();

        activated = key != null && isValid("/validate", key);
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * @return the kept key, or null
     */
    public String getWorkingKey() {
        return EssexApp.settings.get(KEY_SETTING);
    }

    /**
     * @return the published version, or null when the server gives none
     * @throws IOException when the server can't be reached
     */
    public String getLatestVersion() throws IOException {
        String version = ask("/version");

        return version.isEmpty() ? null : version;
    }

    private boolean isValid(String action, String key) {
        try {
            return "valid".equals(ask(action + "?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            EssexApp.logger.error("Licence server gave no answer: " + e);
            return false;
        }
    }

    private String ask(String path) throws IOException {
        String base = EssexApp.settings.get(SERVER_SETTING);
        HttpURLConnection connection = (HttpURLConnection) new URL((base == null ? DEFAULT_SERVER : base) + path)
                .openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
