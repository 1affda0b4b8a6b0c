/*
 * Holds one channel's fields as plain strings. Gson fills them from JSON keys that match these
 * field names, which is why they keep the underscore style. There are no setters, and every getter
 * may return null when its key was absent.
 */
package com.tormenex.play;

public class Canal {
    private String name;
    private String uri;
    private String icon;
    private String drm_scheme;
    private String drm_license_url;
    private String headers;
    private String transmission_html;
    private String regex_pattern;
    private String cookie_url;

    // Getters normales

    public String getIcon() { return icon; }

    public String getName() { return name; }

    public String getDrm_scheme() { return drm_scheme; }

    public String getUri() { return uri; }

    public String getDrm_license_url() { return drm_license_url; }

    public String getHeaders() { return headers; }

    public String getTransmission_html() { return transmission_html; }

    public String getRegex_pattern() { return regex_pattern; }

    public String getCookie_url() { return cookie_url; }
}
