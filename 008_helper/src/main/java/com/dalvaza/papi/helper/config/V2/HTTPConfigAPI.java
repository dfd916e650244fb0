/*
 * Reads one source's configuration from a remote HTTP service and parses the XML replies. Every
 * lookup goes through process, which sends a GET to the base URL, with an optional query and an
 * optional Basic Authorization header, and turns every status other than 200 into an exception.
 * The reply stream then goes to this package's Utils readers, and their SAX, parser and IO
 * failures are rewrapped as ConfigApiException. Each constructor re-initialises the shared static
 * readers in this package's Utils and in the http V2 Utils, so lookups depend on that setup having
 * run.
 */
package com.dalvaza.papi.helper.config.V2;

import com.dalvaza.papi.helper.InvalidConnectorNameException;
import com.dalvaza.papi.helper.config.ConfigApi;
import com.dalvaza.papi.helper.config.ConfigApiException;
import com.dalvaza.papi.helper.utils.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * HTTP Config API implementation
 */
public class HTTPConfigAPI implements ConfigApi
{
    /**
     * Base URL for this source; process appends the query string separately for each request.
     */
    private String url_;
    /**
     * Credentials are sent only when login_ and password_ are both non-null; the single-URL
     * constructor leaves both null.
     */
    private String login_;
    private String password_;

    public HTTPConfigAPI(String httpHost, String httpPort, String sourceName, String login, String password)
    {
        this.url_ = "http://" + httpHost + ":" + httpPort + "/config/" + sourceName; //$NON-NLS-1$ //$NON-NLS-2$
        this.login_ = login;
        this.password_ = password;
        Utils.init();
        com.dalvaza.papi.helper.http.V2.Utils.init();
    }

    /**
     * Takes a complete base URL and no credentials, so requests carry no Authorization header.
     */
    public HTTPConfigAPI(String configHttpUrl)
    {
        this.url_ = configHttpUrl;
        Utils.init();
        com.dalvaza.papi.helper.http.V2.Utils.init();
    }

    /**
     * Takes a complete base URL with optional credentials.
     */
    public HTTPConfigAPI(String configHttpUrl, String login, String password)
    {
        this.url_ = configHttpUrl;
        this.login_ = login;
        this.password_ = password;
        Utils.init();
        com.dalvaza.papi.helper.http.V2.Utils.init();
    }

    /**
     * Sends one request and returns the body stream only on HTTP 200; every other outcome throws.
     * args is appended after a question mark as given, and null means no query string.
     */
    private InputStream process(String args) throws ConfigApiException, InvalidConnectorNameException
    {
        try
        {
            URL url = new URL(this.url_ + ((args != null) ? ("?" + args) : ("")));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Basic auth encodes login:password as UTF-8 and then Base64; if either part is null
            // the header is left out.
            if ((this.login_ != null) && (this.password_ != null))
                connection.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode(this.login_ + ':' + this.password_, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
            // getResponseCode sends the request; a connection failure here is an IOException,
            // which the outer catch wraps.
            int result = connection.getResponseCode();
            switch (result)
            {
                case HttpURLConnection.HTTP_OK:
                    return connection.getInputStream();

                // A 400 reply carries an XML error in the error stream, and its type picks the
                // exception: InvalidConnectorError becomes InvalidConnectorNameException, and a
                // bad key or any other type becomes ConfigApiException.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    // Every path through this block throws, so control never falls through into
                    // the 401 case.
                    try
                    {
                        com.dalvaza.papi.helper.http.V2.Error error = com.dalvaza.papi.helper.http.V2.Utils.readError(connection.getErrorStream());
                        if (error.type.equals("InvalidConfigKeyError")) //$NON-NLS-1$
                            throw new ConfigApiException("Invalid Key : " + error.shortMessage); //$NON-NLS-1$
                        if (error.type.equals("InvalidConnectorError")) //$NON-NLS-1$
                            throw new InvalidConnectorNameException(error.shortMessage);
                        throw new ConfigApiException("invalid error: " + error.type); //$NON-NLS-1$
                    }
                    catch (SAXException exception)
                    {
                        throw new ConfigApiException("Unexpected error : " + exception); //$NON-NLS-1$
                    }
                    catch (ParserConfigurationException exception)
                    {
                        throw new ConfigApiException("Unexpected error : " + exception); //$NON-NLS-1$
                    }

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new ConfigApiException("Unauthorized"); //$NON-NLS-1$

                case HttpURLConnection.HTTP_BAD_METHOD:
                    throw new ConfigApiException("Method is not supported"); //$NON-NLS-1$

                // Any other status, such as 404 or 500, is reported with its numeric code.
                default:
                    throw new ConfigApiException("http result code not supported by this client: " + result); //$NON-NLS-1$
            }
        }
        catch (IOException i)
        {
            throw new ConfigApiException(i);
        }
    }

    /**
     * Fetches one value with the query key=<key>. Utils.readValue parses the reply, so a null
     * element gives null rather than an exception. A null key is refused before any request is
     * made.
     */
    public String getValue(String key) throws ConfigApiException, InvalidConnectorNameException
    {
        if (key == null)
            throw new ConfigApiException("null key"); //$NON-NLS-1$
        InputStream in = process("key=" + key); //$NON-NLS-1$
        try
        {
            String res = Utils.readValue(in);
            return res;
        }
        catch (IOException exception)
        {
            throw new ConfigApiException(exception);
        }
        catch (SAXException exception)
        {
            // A SAX error here means the reply was not the expected value document, so it gets its
            // own message.
            throw new ConfigApiException("Invalid Format : " + exception); //$NON-NLS-1$
        }
        catch (ParserConfigurationException exception)
        {
            throw new ConfigApiException(exception);
        }
    }

    /**
     * Sends the same key query as getValue and differs only in parsing: every value element is
     * collected into the array, which is empty if there are none.
     */
    public String[] getValueList(String key) throws ConfigApiException, InvalidConnectorNameException
    {
        if (key == null)
            throw new ConfigApiException("null key"); //$NON-NLS-1$
        InputStream in = process("key=" + key); //$NON-NLS-1$
        try
        {
            String[] res = Utils.readList(in);
            return res;
        }
        catch (IOException exception)
        {
            throw new ConfigApiException(exception);
        }
        catch (SAXException exception)
        {
            throw new ConfigApiException("Invalid Format : " + exception); //$NON-NLS-1$
        }
        catch (ParserConfigurationException exception)
        {
            throw new ConfigApiException(exception);
        }
    }

    /**
     * Requests the base URL with no query to get the whole configuration. Through Utils.readConf,
     * a key with one value maps to a String and a key with several maps to an Object[] of strings.
     */
    public HashMap getConf() throws ConfigApiException, InvalidConnectorNameException
    {
        InputStream in = process(null);
        try
        {
            return Utils.readConf(in);
        }
        catch (IOException exception)
        {
            throw new ConfigApiException(exception);
        }
        catch (SAXException exception)
        {
            throw new ConfigApiException(exception);
        }
        catch (ParserConfigurationException exception)
        {
            throw new ConfigApiException(exception);
        }
    }
}
