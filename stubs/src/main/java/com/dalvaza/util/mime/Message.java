/* Stand-in for the maker's MIME library (not available here); header parsing is done by Jakarta Mail. */
package com.dalvaza.util.mime;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/** A news article (RFC 5536/5322): its raw bytes and the header fields read from them. */
public class Message {
    /** Header values; "" when the header is absent. */
    public String messageId, subject, path, newsgroups, references, nntpPostingHost;
    /** Dates in milliseconds since the epoch; 0 when absent or unreadable. */
    public long date, nntpPostingDate;

    private final byte[] raw;

    public Message(byte[] raw) throws IOException {
        this.raw = raw.clone();
        InternetHeaders headers;
        try {
            headers = new InternetHeaders(new ByteArrayInputStream(raw));
        } catch (MessagingException e) {
            throw new IOException("unreadable article headers", e);
        }
        messageId = header(headers, "Message-ID");
        subject = header(headers, "Subject");
        try {
            subject = MimeUtility.decodeText(subject);
        } catch (UnsupportedEncodingException e) {
            // an unknown charset keeps the subject as it was sent
        }
        path = header(headers, "Path");
        newsgroups = header(headers, "Newsgroups");
        references = header(headers, "References");
        nntpPostingHost = header(headers, "NNTP-Posting-Host");
        date = parseDate(header(headers, "Date"));
        String posted = header(headers, "NNTP-Posting-Date");
        nntpPostingDate = parseDate(posted.isEmpty() ? header(headers, "Injection-Date") : posted);
    }

    /** The article as it came from the server, headers and body. */
    public byte[] serialize() {
        return raw.clone();
    }

    private static String header(InternetHeaders headers, String name) {
        String value = headers.getHeader(name, ",");
        return value == null ? "" : MimeUtility.unfold(value).trim();
    }

    private static long parseDate(String value) {
        if (value.isEmpty())
            return 0;
        try {
            return new MailDateFormat().parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
