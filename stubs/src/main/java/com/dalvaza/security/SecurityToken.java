/* Stand-in for the host platform's security token (the platform that loads connectors is not available here). */
package com.dalvaza.security;

/** One security token a document carries, such as "Everybody". */
public class SecurityToken {
    private String token;

    public SecurityToken withToken(String token) { this.token = token; return this; }
    public String getToken() { return token; }
}
