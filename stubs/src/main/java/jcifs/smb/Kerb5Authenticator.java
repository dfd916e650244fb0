/* Stand-in for the jcifs Kerberos extension (not served): carries the Kerberos subject that the connector logged in; jcifs 1.3.17 speaks NTLM only. */
package jcifs.smb;

import java.security.Principal;

import javax.security.auth.Subject;

/** SMB credentials of a Kerberos subject: its principal's name and realm. */
public class Kerb5Authenticator {
    private final Subject subject;

    public Kerb5Authenticator(Subject subject) {
        this.subject = subject;
    }

    /** NTLM credentials for the subject's principal (user and realm) with that password, for the served jcifs. */
    public NtlmPasswordAuthentication asNtlm(String password) {
        return new NtlmPasswordAuthentication(realm(subject), user(subject), password);
    }

    public Subject getSubject() {
        return subject;
    }

    private static String principal(Subject subject) {
        for (Principal p : subject.getPrincipals()) {
            return p.getName();
        }
        return "";
    }

    private static String user(Subject subject) {
        String name = principal(subject);
        int at = name.indexOf('@');
        return at < 0 ? name : name.substring(0, at);
    }

    private static String realm(Subject subject) {
        String name = principal(subject);
        int at = name.indexOf('@');
        return at < 0 ? null : name.substring(at + 1);
    }
}
