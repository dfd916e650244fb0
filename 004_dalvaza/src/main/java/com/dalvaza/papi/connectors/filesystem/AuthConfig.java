/*
 * Holds the username and password used to reach a filesystem, as a configuration bean whose
 * setters carry labels and mandatory flags. The password getter returns plain text and decrypts
 * the stored value when it is encrypted.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.security.RSAConfigKey;

public class AuthConfig {
    protected String username;
    protected String password;
    protected String domain;

    @IsMandatory(true)
    @PropertyLabel("Username")
    @PropertyDescription("User account to crawl filesystem.")
    public void setUsername(final String username) {
        this.username = username;
    }
    public String getUsername() {
        return this.username;
    }
    @IsMandatory(true)
    @PropertyLabel("Password")
    @PropertyDescription("User password to crawl filesystem.")
    @BeeKeyValueType("encrypted")
    public void setPassword(final String password) {
        this.password = password;
    }
    /**
     * Decryption happens on every call, not when the value is set, so the field keeps the
     * configured form; any decryption failure surfaces as the checked Exception.
     */
    public String getPassword() throws Exception {
        return RSAConfigKey.decryptIfEncrypted(this.password);
    }

    public static String[] getMethods() {
        return new String[] { "Username", "Password"};
    }
}
