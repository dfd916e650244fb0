/*
 * Opens a JNDI connection to an LDAP server from an LDAPConnectionConfig and runs searches on it.
 * The constructor builds the provider URL and SSL settings; init then adds binary attributes,
 * timeouts and credentials. init creates a DirContext for LDAPv2 or an LdapContext otherwise, and
 * can upgrade the latter with StartTLS. search uses the DirContext directly; for LDAPv3 it returns
 * a PagedNamingEnumeration that fetches results page by page, with FetchNamingEnumeration and
 * AbstractNamingEnumeration supplying the iteration logic. After init succeeds only one of dc and
 * ldc is set, and getDirContext and close branch on which.
 */
package com.dalvaza.ldap.naming;

import com.dalvaza.ldap.util.AcceptAllCertificateSocketFactory;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.security.auth.login.LoginContext;

import org.apache.log4j.Logger;

public class LDAPConnection {

    public static Logger logger_ = Logger.getLogger(LDAPConnection.class);

    // authentication methods
    public final static String METHOD_NONE = "none";

    public final static String METHOD_SIMPLE = "simple";

    // scope sub classes:
    public final static int SCOPE_BASE = 0;

    /**
     * The scope values 0, 1 and 2 equal SearchControls OBJECT_SCOPE, ONELEVEL_SCOPE and
     * SUBTREE_SCOPE, because search hands scope straight to setSearchScope.
     */
    public final static int SCOPE_ONELEVEL = 1;

    public final static int SCOPE_SUBTREE = 2;

    /**
     * The protocol value chooses the context type in init: PROTOCOL_2 gives an InitialDirContext,
     * and any other value gives an InitialLdapContext.
     */
    public final static int PROTOCOL_2 = 0;

    public final static int PROTOCOL_3 = 1;

    /**
     * SSL sets the ssl security protocol and a default port of 636 in the constructor. STARTTLS
     * upgrades the LdapContext after init creates it.
     */
    public final static int ENCRYPTION_NONE =0;

    public final static int ENCRYPTION_SSL = 1;

    public final static int ENCRYPTION_STARTTLS =2;

    /**
     * Set by init only for LDAPv2. While it is non-null, it takes precedence in getDirContext,
     * close and search.
     */
    protected DirContext dc;

    /**
     * Set by init for any protocol other than PROTOCOL_2. StartTLS and paged searches both run on
     * it.
     */
    protected LdapContext ldc;

    /**
     * Holds whichever of dc or ldc was created, so the StartTLS step can add environment
     * properties without checking the protocol.
     */
    protected Context ctx;

    /**
     * Kept so closeTLS can end the TLS session. It is null when StartTLS is not used or after a
     * successful close.
     */
    protected StartTlsResponse tls;

    public DirContext getDirContext(){
        if(null!=dc){
            return dc;
        }else{
            return this.ldc;
        }
    }

    /**
     * Entries per page for LDAPv3 searches. search copies it into each new PagedNamingEnumeration,
     * so changing it affects only later searches.
     */
    private int pageSize = 1000;

    public static class SampleVerifier implements HostnameVerifier
    {
      public boolean verify(String hostname, SSLSession session)
      { return true; }
    }

    public LoginContext lc;

    private LDAPConnectionConfig config;

    /**Constructs an LDAPConnection and binds to the LDAP server given by the configuration
     *config - the connection configuration (address of the form host[:port])
     *user - principal to bind as, or null
     *pwd - credentials to bind with, or null
     * @throws NamingException
     */
    public LDAPConnection(LDAPConnectionConfig config,String user,String pwd) throws NamingException{

        this.config = config;
        //Resolve only addresses of the form <machine>:<port>
        String host = null;
        // Worked example: the address "dirhost:3268" yields host "dirhost" and port "3268". The
        // address "dirhost" alone yields port 636 under SSL and 389 otherwise. An explicit port is
        // kept even under SSL.
        String port = "389";
        int i = config.address.indexOf(":");
        if (i > -1) {
            host = config.address.substring(0, i);
            port = config.address.substring(i + 1);
        } else {
            host = config.address;
            if (config.encryption == ENCRYPTION_SSL)
                port = "636";
        }
        // Indicate which LDAP service provider to use
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        // The URL always uses the ldap scheme; SSL is requested through the security protocol
        // property below.
        env.put("java.naming.provider.url", "ldap://" + host + ":" + port);
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        if (config.encryption == ENCRYPTION_SSL) {
            env.put("java.naming.security.protocol", "ssl");

            if (config.isignoreSSLCert()) {
                // The factory is given as a class name, because JNDI creates the socket factory
                // itself from that name.
                env.put("java.naming.ldap.factory.socket", AcceptAllCertificateSocketFactory.class.getName());
            }
        }

        // Connect to the LDAP server
        init(env, user, pwd);
    }

    public void init(Hashtable<String, Object> env, String user, String pwd) throws NamingException{

        // Values of objectSid and sIDHistory come back as byte arrays instead of strings.
        env.put("java.naming.ldap.attributes.binary", "objectSid sIDHistory");
        // Each timeout is set only when it is zero or more, so the config defaults of -2 and -1
        // leave both unset.
        if (config.readTimeout > -1)
          env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(config.readTimeout));
        if (config.connectTimeout > -1)
          env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(config.connectTimeout));

        // Without StartTLS, the credentials go into the environment now, so the bind happens when
        // the context is created below. With StartTLS, they are added to the context only after
        // the StartTLS request.
        if (config.encryption != ENCRYPTION_STARTTLS) {
            // authentification
            env.put("java.naming.referral", config.referral);
            env.put("java.naming.security.authentication", config.method);
            if (user != null)
                env.put(Context.SECURITY_PRINCIPAL, user);
            if (pwd != null)
                env.put(Context.SECURITY_CREDENTIALS, pwd);

        }

        // A PROTOCOL_2 config makes an InitialDirContext; any other value makes an
        // InitialLdapContext.
        if(config.protocol==PROTOCOL_2){
          dc=new InitialDirContext(env);
          ctx=dc;
        } else{
            env.put("java.naming.batchsize", "0");

            ldc =new InitialLdapContext(env, null);
            ctx=ldc;
        }

        // Precondition: the protocol is LDAPv3, because the StartTLS extended operation runs on
        // ldc.
        if(config.encryption==ENCRYPTION_STARTTLS){
            tls = (StartTlsResponse) ldc.extendedOperation(new StartTlsRequest());
            // Referral, method and credentials are added to the environment of the context that
            // already exists, after the StartTLS request is sent.
            ctx.addToEnvironment("java.naming.referral", config.referral);
            ctx.addToEnvironment("java.naming.security.authentication", config.method);
            if (user != null)
                ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, user);
            if (pwd != null)
                ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, pwd);

            try {
                if (config.isignoreSSLCert()) {
                    // skip host name checks only when certificates are ignored anyway
                    tls.setHostnameVerifier(new SampleVerifier());
                    // negotiate using a standard factory which ignores all SSL
                    // certificates
                    tls.negotiate(new AcceptAllCertificateSocketFactory());
                } else {
                    tls.negotiate();
                }
            } catch (IOException e) {
                // A failed TLS negotiation surfaces as an unchecked RuntimeException, not a
                // NamingException, so callers that catch only NamingException will not see it.
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * If tls.close throws, the IOException is ignored and tls keeps its value.
     */
    private void closeTLS() {
      if (tls != null) {
        try {
          tls.close();
          tls = null;
        } catch (IOException e) {
        }
      }
    }

    /**Closes the connection to the LDAP server
     * @throws NamingException
     */
    public void close() throws NamingException
    {

        // LDAPv2 closes only dc. LDAPv3 closes ldc and then any StartTLS session.
        if(null!=dc){
            dc.close();
        }else{
            ldc.close();
            closeTLS();
        }
    }

    public NamingEnumeration<SearchResult> search(String name, String filter,
            List<String> attrs, int scope, int timeout)
                    throws NamingException {
        return search(name,filter,attrs,scope, timeout, null);
    }

    /**
     * A null attrs list leaves the returning attributes null, which SearchControls treats as all
     * attributes; an empty list returns none. timeout goes to setTimeLimit in milliseconds, where
     * 0 means no limit. filterArgs fill the {n} placeholders in the filter.
     */
    public NamingEnumeration<SearchResult> search(String name, String filter,
            List<String> attrs, int scope, int timeout, String[] filterArgs)
                    throws NamingException {
        NamingEnumeration<SearchResult> res;
        String[] attrs_ = attrs != null ? attrs.toArray(new String[0]) : null;
        SearchControls sc = new SearchControls();
        sc.setTimeLimit(timeout);
        sc.setSearchScope(scope);
        sc.setReturningAttributes(attrs_);
        
        // LDAPv2 returns the provider's enumeration. LDAPv3 returns a paged enumeration that sends
        // nothing until its first hasMore, so server errors appear while iterating.
        if(dc!=null){
            res = dc.search(name, filter, filterArgs, sc);
            return res;
        }else{
            return new PagedNamingEnumeration(ldc, name, filter,filterArgs, sc,pageSize);
        }
    }
    /**
     *
     * @param pages
     * Number of entries requested per page in paged searches.
     */
    public void setPageSize(int pages){
        this.pageSize =pages;
    }

    /**
     * Runs the search one page at a time on the shared LdapContext. cookie carries the server's
     * position between pages, and pageNumber is used only in log messages.
     */
    private static class PagedNamingEnumeration extends FetchNamingEnumeration<SearchResult> {
      String name;
      String filter;
      Object[] filterAttrs;
      SearchControls sc;
      int pageSize;
      /**
       * The cookie is null before the first page and after the server reports the last page.
       */
      byte[] cookie;
      int pageNumber = 0;
      LdapContext context;

      public PagedNamingEnumeration(LdapContext context, String name, String filter, Object[] attrs,
          SearchControls sc, int pageSize) throws NamingException {
        this.name = name;
        this.filter = filter;
        this.filterAttrs =attrs;
        this.sc = sc;
        this.context = context;
        this.pageSize = pageSize;
      }

      /**
       * A cookie that is still held means the server has pages pending. A search with page size 0
       * and that cookie asks the server to drop them, and the enumeration it returns is closed at
       * once.
       */
      @Override
      public void close() throws NamingException {
        super.close();

        // make sure to close the cursor on LDAP server
        if (cookie != null) {

          // Tell the provider to close the current search operation
          try {
            Control[] ctrs = { new PagedResultsControl(0, cookie, false) };
            context.setRequestControls(ctrs);

          } catch (IOException e) {
            logger_.warn("Paged Results Control init exception", e);
          }

          // Ask for a "noop" -> will trigger the cursor close.
          enum_ = context.search(name, filter,
              filterAttrs, sc);
          if (enum_ != null) {
            enum_.close();
          }
        }
      }


      @Override
      protected void fetchNextResults() throws NamingException {

        // Request controls belong to the context. Setting them and running the search under a lock
        // on the context keeps another thread's controls from applying to this search.
        synchronized (context) {
          try {
            // Activate paged results
            Control[] ctrs = { new PagedResultsControl(pageSize, cookie, false) };
            context.setRequestControls(ctrs);
          } catch (IOException e) {
            logger_.warn("Paged Results Control init exception", e);
            NamingException ne = new NamingException("Failed to init Paged Results Control.");
            ne.setRootCause(e);
            throw ne;
          }

          // Perform the search on a number of pages
          logger_.trace("Fetching next results " + "(base:" + name + ")"
              + " (filter:" + filter + ")" + " (page:" + pageNumber + ")" + " (pageSize:" + pageSize
              + ")");

          enum_ = context.search(name, filter, filterAttrs, sc);
          // The response controls describe the search just made. A non-null cookie means more
          // pages remain, and a null one marks the last page.
          Control[] responseControls = context.getResponseControls();
          boolean noMoreEnum = true;
          boolean gotPagedResultsResponseControl = false;
          if (responseControls != null) {
            for (int i = 0; i < responseControls.length; i++) {
              Control control = responseControls[i];
              if (control instanceof PagedResultsResponseControl) {
                gotPagedResultsResponseControl = true;
                PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                cookie = prrc.getCookie();
                logger_.trace("Fetching results Ok." + " (base:" + name + ")" + " (filter:"
                    + filter + ")" + " (page:" + pageNumber + ")" + " (more results:"
                    + (cookie != null) + ")");

                if (cookie != null) {
                  noMoreEnum = false;
                  pageNumber++;
                }
              }
            }
          }

          // Without the response control, noMoreEnum stays true, so this page is treated as the
          // last.
          if (!gotPagedResultsResponseControl) {
            logger_
            .debug("No Paged Results Response Control." + " (base:" + name + ")" + " (filter:"
                + filter + ")" + " (page:" + pageNumber + ")");
          }

          // Setting the flag does not end iteration at once: entries already in enum_ are still
          // read, and the next fetch attempt sees the flag and stops.
          this.noMoreEnum = noMoreEnum;
        }
      }
    }

    /**
     * Iterates over a series of batches produced by fetchNextResults, which must set enum_ and
     * noMoreEnum. noMore means iteration is finished; noMoreEnum means no further batch may be
     * fetched.
     */
    public abstract static class FetchNamingEnumeration<T> extends AbstractNamingEnumeration<T> {
      protected boolean noMore = false;
      protected boolean noMoreEnum = false;

      protected NamingEnumeration<T> enum_;

      @Override
      public void close() throws NamingException {
        noMore = true;
        if (enum_ != null) {
          enum_.close();
        }
      }

      @Override
      public boolean hasMore() throws NamingException {
        // Returns true while the current batch has elements. When the batch runs out, it fetches
        // the next batch once and reports whether that batch has any entries.
        if (noMore) {
          return false;
        }

        if ((enum_ != null) && (enum_.hasMoreElements())) {
          return true;
        }

        fetchNextResults_();
        return !noMore;
      }

      protected abstract void fetchNextResults() throws NamingException;

      private void fetchNextResults_() throws NamingException {
        if (noMoreEnum) {
          //All data had been fetch
          noMore = true;
          return;
        }
        try {
          fetchNextResults();
          // A fetched batch with no entries ends iteration, whatever noMoreEnum says.
          noMore = !enum_.hasMoreElements();
        } catch (NamingException e) {
          //an error occured
          //every call to fetchNextResults_() will fail
          noMoreEnum = true;
          noMore = true;
          throw e;
        } catch (Exception e) {
          // Other exceptions end iteration silently with a trace log, while a NamingException ends
          // it and is rethrown.
          noMoreEnum = true;
          noMore = true;
          logger_.trace("FetchNamingEnumeration: No more results", e);
        }
      }

      int next = 0;
      @Override
      public T next() throws NamingException {
        // Returns null, rather than throwing, when there are no more results.
        if (!hasMore()) {
          return null;
        }
        return enum_.nextElement();
      }
    }

    /**
     * Builds the plain Enumeration methods on hasMore and next. Any NamingException becomes false
     * or null, so callers see the end of the data instead of an error; the exception is only
     * logged at trace level.
     */
    public abstract static class AbstractNamingEnumeration<T> implements NamingEnumeration<T> {
      @Override
      public boolean hasMoreElements() {
        try {
          return hasMore();
        } catch (NamingException e) {
          logger_.trace("AbstractNamingEnumeration: No more results", e);
          return false;
        }
      }

      @Override
      public T nextElement() {
        try {
          return next();
        } catch (NamingException e) {
          logger_.trace("AbstractNamingEnumeration; No more results", e);
          return null;
        }
      }
    }
}
