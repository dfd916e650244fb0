/* Stand-in for the host platform's security token (the platform is not available here). */
package com.dalvaza.security.v10;

/** A security token name, as attached to a document for access checks. */
public class SecurityToken {
    private String token;

    public SecurityToken withToken(String token) { this.token = token; return this; }

    public String getToken() { return token; }
}
