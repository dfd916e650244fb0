package com.dalvaza.papi.helper;

/**
 * A class for handling security tokens in the document.
 *
 */
public class SecurityMeta extends Meta {

    // Static data
    public static final String NAME = "security";
    /**
     * The public security token is used to indicate that a document is visible to everybody.
     * A document with a public security token is always returned in a search.
     * This value is used to indicate that a document is visible by everybody
     */
    public static final String PUBLIC_SECURITY_TOKEN = "Everybody";
    /**
     * The character to add to indicate a negative security token. Indicating a negative
     * security token is a way for the document to not be visible to somebody.
     * If a document has a security token that starts by this character (token value prefixed by character = negative security token),
     * then the document cannot be returned by the search engine to users having this key in there security tokens.
     */
    public static final char FIRST_CHAR_FOR_NEGATIVE_SECURITY_TOKEN = '~';
    /** Global variables **/
    public static SecurityMeta PUBLIC = new SecurityMeta(PUBLIC_SECURITY_TOKEN);

    //------------------------- Constructor -------------------------------
    public SecurityMeta(final String value) {
        super(NAME, value);
    }

    public SecurityMeta(final Meta meta) {
        // Only the value is copied; whatever the source meta was named, the result is named
        // "security".
        this(meta.value);
    }

    //------------------------- Public methods -------------------------------
    public String getAbsoluteValue() {
        // Strips a single leading '~', so "~team" gives "team" and "team" stays unchanged. The
        // value must be non-empty, or charAt(0) throws.
        return value.charAt(0) == FIRST_CHAR_FOR_NEGATIVE_SECURITY_TOKEN ? value.substring(1) : value;
    }

    public boolean isPublic() {
        // Exact, case-sensitive match, so a negated "~Everybody" is not public.
        return value.equals(PUBLIC_SECURITY_TOKEN);
    }

    /**
     * A negative security token is a security token that is prefixed by the ~ character.
     * This explicitly inform that all persons received the document that have such security token are not allowed to see the document.
     * Negative security token has precedence over positive ones (if a document has negative and positive security token,
     * dalvaza will use the negative one).
     */
    public boolean isNegative() {
        // The value must be non-empty, or charAt(0) throws StringIndexOutOfBoundsException.
        return value.charAt(0) == FIRST_CHAR_FOR_NEGATIVE_SECURITY_TOKEN;
    }

    /**
     * Changes the value only when the state differs. Calling setNegative(true) twice therefore
     * yields one '~', not "~~team".
     */
    public void setNegative(boolean neg) {
        if (isNegative() && !neg) {
            value = getAbsoluteValue();
        }
        if (!isNegative() && neg) {
            value = FIRST_CHAR_FOR_NEGATIVE_SECURITY_TOKEN + value;
        }
    }

    // Static methods
    public static String getPublicSecurityToken() {
        return PUBLIC_SECURITY_TOKEN;
    }

    public static SecurityMeta getPublicSecurityMeta() {
        return PUBLIC;
    }

    /**
     * Returns a new container with only the metas named "security", added as they are rather than
     * wrapped in SecurityMeta. The input container is not modified.
     */
    public static MetaContainer getSecurityMetas(final MetaContainer metas) {
        MetaContainer security = new MetaContainer();
        for (final Meta meta : metas) {
            if (NAME.equals(meta.getName())) {
                security.addMeta(meta);
            }
        }
        return security;
    }

}
