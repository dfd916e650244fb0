/* Stand-in for the Kerberos authenticator add-on of jcifs (not in the served jcifs 1.3.17; Kerberos is a sign-in service that can't be had here). */
package jcifs.smb;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * Credentials of a Kerberos login. The served jcifs takes only its own final NTLM credentials, and
 * no ticket can be had here, so the session is opened with the principal's name and no password:
 * the server refuses it unless it lets that account in without one.
 */
public class Kerb5Authenticator {
    private final Subject subject;

    public Kerb5Authenticator(Subject subject) {
        this.subject = subject;
    }

    public NtlmPasswordAuthentication getAuthentication() {
        for (Principal p : subject.getPrincipals()) {
            String name = p.getName();
            int at = name.indexOf('@');
            return new NtlmPasswordAuthentication(at == -1 ? null : name.substring(at + 1), at == -1 ? name : name.substring(0, at), "");
        }
        return new NtlmPasswordAuthentication(null, null, "");
    }
}
