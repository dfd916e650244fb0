/*
 * Indexes Usenet articles from an NNTP server into the push API, and fetches single articles back
 * by URI. scan seeds the multi-connection server with per-group watermarks stored as checkpoints
 * and pushes batches of messages until an EOFException ends the loop. It then stores the server's
 * new watermarks and can delete synced entries whose stamp is older than the configured lifespan.
 * messageToDocument turns each message into a Document with a "news:" URI, capped timestamp stamp,
 * newsgroup path metadata and a thread id. fetch rebuilds the angle-bracketed message id and reads
 * that one article over a single connection.
 */
package com.dalvaza.papi.connectors.nntp;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.IntrospectableComponent;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.SupportedQuery;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.nntp.NNTPException;
import com.dalvaza.nntp.NNTPServer;
import com.dalvaza.nntp.NNTPServerMultiple;
import com.dalvaza.nntp.NNTPState;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorConfigCheck;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.PushAPISession;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.security.v10.SecurityToken;
import com.dalvaza.util.mime.Message;

import java.io.EOFException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@CVComponentConfigClass(configClass=NNTPConnectorConfig.class, configCheckClass=ConnectorConfigCheck.class)
@CVComponentDescription("NNTP")
@PropertyLabel("NNTP")
@IntrospectableComponent(
        introspectorClass=NNTPConnectorIntrospector.class,
        supportedQueries={
                @SupportedQuery(queryClass=CheckConnectivity.class)
        }
)
public class NNTPConnector extends Connector implements CVComponent {

    // Checked exception for a message that cannot be turned into a Document, or a URI that cannot
    // be fetched; scan logs it and skips that message, while fetch lets it reach the caller.
    public static class DocumentNotFoundException extends Exception
    {
        public DocumentNotFoundException()
        {
            super();
        }

        public DocumentNotFoundException(String msg)
        {
            super(msg);
        }

        public DocumentNotFoundException(String msg, Throwable th)
        {
            super(msg, th);
        }
    }

    // The field initializers for currentTime and md5 run before the body, so the checked exception
    // from MessageDigest.getInstance propagates through this throws Exception.
    public NNTPConnector(PushAPI papi, NNTPConnectorConfig config) throws Exception
    {
        super(papi, config);
        this.config = config;
        log.debug("NNTPConnector(PushAPI papi, NNTPConnectorConfig config) called");
    }

    // Same as the other constructor but without a PushAPI; the introspector builds connectors this
    // way just to run queries.
    public NNTPConnector(NNTPConnectorConfig config) throws Exception
    {
        super(config);
        this.config = config;
        log.debug("NNTPConnector(ConnectorConfig config) called");
    }

    protected static Logger log = Logger.getLogger("connector.nntp");

    // One shared token applied to every document.
    protected static final SecurityToken SECURITY_EVERYBODY = new SecurityToken().withToken("Everybody");

 
    // Ignores the uri: every document gets the single "Everybody" security meta, so all indexed
    // articles are visible to everybody.
    public MetaContainer getDocumentSecurityTokens( String uri ) 
    {
        //xxx optimization: should use a cache
        MetaContainer mc = new MetaContainer();
        SecurityToken[] securityTokens = new SecurityToken[]{ SECURITY_EVERYBODY } ;
        for ( SecurityToken st : securityTokens )
        {
            mc.addMeta( new SecurityMeta( st.getToken() ));
        }
        return mc;
    }

    // Builds a new multi-connection server from the current config on each call; callers own it
    // and must close it.
    protected NNTPServerMultiple getNNTPConnector() throws NNTPException
    {
        NNTPConnectorConfig conf = NNTPConnectorConfig.class.cast( getConnectorConfig() );
        // Starts with no state; scan sets watermarks afterwards through setState.
        NNTPState state = null;
        // Divides the millisecond value by 1000, so the default 2 minutes (120000) becomes 120; a
        // missing timeout is passed as -1.
        int rdTimeout = ( conf.getReadTimeout() != null ? conf.getReadTimeout().intValue() / 1000 : -1 );
        int wrTimeout = ( conf.getWriteTimeout() != null ? conf.getWriteTimeout().intValue() / 1000 : -1 );
        return new NNTPServerMultiple(
                conf.getnThreads(),
                conf.getHost(), conf.getPort(),
                conf.getMask(), (conf.isFetchAll() ? 1 : 0), (conf.isDedupXpost() ? 1 : 0), rdTimeout, wrTimeout, state );
    }

    // Single-connection variant used by fetch, built from the same config values; callers must
    // disconnect it.
    protected NNTPServer getNNTPConnectorSimple() throws NNTPException
    {
        NNTPConnectorConfig conf = NNTPConnectorConfig.class.cast( getConnectorConfig() );
        int rdTimeout = ( conf.getReadTimeout() != null ? conf.getReadTimeout().intValue() / 1000 : -1 );
        int wrTimeout = ( conf.getWriteTimeout() != null ? conf.getWriteTimeout().intValue() / 1000 : -1 );
        return new NNTPServer(
                conf.getHost(), conf.getPort(),
                conf.getMask(), (conf.isFetchAll() ? 1 : 0), (conf.isDedupXpost() ? 1 : 0), rdTimeout, wrTimeout, null, 0, null );
    }

    /*
     * Simple operations
     */
    public Object introspectorExecute( IntrospectionQuery query ) throws Exception
    {
        // Only CheckConnectivity is answered; any other query type raises an exception.
        if ( query instanceof CheckConnectivity )
        {
            CheckConnectivity.Answer ret = new CheckConnectivity.Answer();
            ret.setOk( true );

            try
            {
                // Connectivity is tested by opening and closing a server; only NNTPException turns
                // into a failed answer with its text, other exceptions propagate.
                NNTPServerMultiple server = getNNTPConnector();
                server.close();
            }
            catch ( NNTPException e )
            {
                ret.setOk( false );
                ret.addError( "could not connect: " + e.toString() );
            }
            return ret;
        }
        else
            throw new Exception("Unknown query type: "+query.getClass().getName());
    }

    // Full crawl: restore watermarks, push messages until the limit or the end of enumeration,
    // save new watermarks, then optionally purge expired articles. The session is closed even when
    // any step fails.
    @Override
    public void scan(final PushAPI papi, final String scanMode, final Object scanModeConfig) throws Exception
    {
        PushAPISession session = new PushAPISession(papi);
        try
        {
            String connectorName = papi.getConnectorName();
            NNTPConnectorConfig conf = NNTPConnectorConfig.class.cast( getConnectorConfig() );
            // A value of 0 or below disables the message limit checked in the loop.
            long max = conf.getMaxMessages();

            log.info( "scan("+connectorName+") called" );

            NNTPServerMultiple server = getNNTPConnector();
            long count = 0;
            try
            {
                NNTPState state = new NNTPState();
                // Reads the server's initial per-group state so that each known group can be
                // looked up in the checkpoints.
                server.getState( state );

                // xxx not sure if it is a good/helpful way to handle this
                for (Map.Entry<String,Integer> entry : state.entrySet())
                {
                    String groupName = entry.getKey();
                    // Checkpoints are keyed by group name and hold the watermark as a decimal
                    // string; an absent or empty one leaves the server's own value untouched.
                    String cp = papi.getCheckpoint( groupName );
                    if ( cp == null || cp.length() == 0 )
                    {
                        log.trace( "group: "+ groupName + " (missing watermark)" );
                        continue;
                    }
                    try
                    {
                        // A value that is not a valid int, such as "12a", is logged and skipped,
                        // so that group keeps the server value.
                        int watermark = Integer.valueOf( cp );
                        state.set( groupName, watermark );
                        log.trace( "group: "+ groupName + " (watermark set: " + Integer.toString( watermark ) + ")" );
                    }
                    catch ( NumberFormatException ne )
                    {
                        log.warn( "unexpected error decoding stamp for " + groupName, ne );
                        continue;
                    }
                }
                log.debug( "setting server state" );
                // The merged watermarks must be pushed to the server before the first
                // getNextMessages call.
                server.setState( state );
                log.debug( "done setting server state" );

                log.debug( "now scanning" );

                // The loop has no normal exit; it ends only through an exception, and an
                // EOFException counts as a successful end.
                while ( true )
                {
                    checkAbortingOperation();
                    // Checked before each batch, so a batch may push the count past max; with max
                    // 1000 and batches of 1024, up to 1024 messages can be sent.
                    if ( max > 0 && count >= max )
                        throw new EOFException( "reached " + Long.toString( count ) + " messages");

                    // Asks for at most maxBatch (1024) messages per call.
                    List<Message> messages = server.getNextMessages( maxBatch );
                    for ( Message message : messages )
                    {
                        checkAbortingOperation();
                        log.debug( "got "+Integer.toString( messages.size() )+" messages" );
                        try
                        {
                            Document doc = messageToDocument( message );
                            log.trace( "adding entry: "+doc.getUri() );
                            papi.addDocument(doc);
                            ++count;
                        }
                        catch ( DocumentNotFoundException nf )
                        {
                            // A bad message is logged and skipped without counting toward max, and
                            // the scan continues.
                            log.warn( "could not process message " + message.messageId, nf );
                        }
                    }
                }
            }
            catch ( EOFException ee )
            {
                // Reached either at the configured limit or when an EOFException comes out of the
                // server calls.
                log.info( "Successful end of enumeration (" + ee.getMessage() + ")" );
            }
            finally
            {
                log.debug( "closing server connection" );
                // Closed on every path, including abort and other errors, which then propagate and
                // skip the checkpoint step.
                server.close();
            }

            log.info( "done scan, seen " + Long.toString( count ) + " articles" );

            // checkpoints

            NNTPState newState = new NNTPState();
            // Read after the scan so the checkpoints reflect how far each group was consumed.
            server.getState( newState );

            log.debug( "setting checkpoints" );
            for ( Map.Entry<String, Integer> entry : newState.entrySet() )
            {
                String groupName = entry.getKey();
                String value = Integer.toString( entry.getValue() );
                log.trace( "group: " + groupName + " (new watermark set: " + value + ")" );
                // Note the argument order: value first, then group name.
                papi.setCheckpoint(value, groupName);
            }
            log.debug( "done setting checkpoints" );

            // A null lifespan means infinite retention; a value of 0 or below also skips cleanup.
            if ( conf.getMaxLifeSpan() != null )
            {
                // clean old articles
                long retention = conf.getMaxLifeSpan().longValue();
                if ( retention > 0 )
                {
                    //xxx: use a callback
                    log.debug( "cleaning up old articles" );
                    long deleted = 0;
                    // Walks every synced document under the root; entries without a stamp are
                    // kept.
                    for (SyncedEntry entry : papi.enumerateSyncedEntries("", EnumerationMode.RECURSIVE_DOCUMENTS))
                    {
                        String stamp = entry.getStamp();
                        if ( stamp != null )
                        {
                            // Stamps are the millisecond timestamps written by messageToDocument.
                            long timestamp = Long.parseLong( stamp );
                            long millis = ( currentTime - timestamp );
                            // Age is measured against the connector's construction time; with a
                            // retention of 1000 and a stamp 1500 ms older, the entry is deleted.
                            if ( millis > retention )
                            {
                                String uri = entry.getUri();
                                log.trace( "deleting old entry: " + uri );
                                papi.deleteDocument( uri );
                                ++deleted;
                            }
                        }
                    }
                    log.info( "cleaned " + Long.toString( deleted ) + "articles" );
                }
            }
            else
            {
                log.info( "no cleaning of old articles" );
            }
        }
        finally
        {
            // The session wraps the whole scan and is released even if the scan throws.
            session.close();
        }
    }

    /*
     * Message decoding
     */

    protected static final int maxBatch = 1024;

    // Accepted group names: lowercase letters, digits, '-' and '.' only; names with other
    // characters are not added as metadata.
    protected static final Pattern newsgroupsPat = Pattern.compile( "[a-z0-9\\-\\.]+" );

    // Fixed once per connector instance, so every stamp and age in one scan uses the same "now".
    protected final long currentTime = new Date().getTime();

    // Shared digest instance used by getHash for every collapsingId.
    protected final MessageDigest md5 = MessageDigest.getInstance( "MD5" );

    // Derives a numeric id from a string: the first eight MD5 bytes of its default-charset bytes,
    // assembled little-endian, with only the low seven bits of the eighth byte kept.
    private long getHash( String s )
    {
        byte[] digest = md5.digest( s.getBytes() );

        long res = ( digest[ 0] +
                     ( (long)digest[ 1] << 8  ) +
                     ( (long)digest[ 2] << 16 ) +
                     ( (long)digest[ 3] << 24 ) +
                     ( (long)digest[ 4] << 32 ) +
                     ( (long)digest[ 5] << 40 ) +
                     ( (long)digest[ 6] << 48 ) +
                     ( ( (long)digest[ 7] & 0x7fL ) << 56 ) );

        return res;
    }

    /**
     *
     *  @throws DocumentNotFoundException
     */
    public Document messageToDocument( Message message ) throws DocumentNotFoundException
    {
        // The full serialized article becomes the master part, so fetch and scan index the raw
        // message.
        byte[] bytes = message.serialize();

        String messageId = message.messageId.trim();

        // The id must be at least three characters and wrapped in angle brackets; "<a@b>" passes,
        // "<>" or "a@b" throws.
        if ( messageId.length() <= 2 || messageId.charAt( 0 ) != '<' || messageId.charAt( messageId.length() - 1 ) != '>' )
            throw new DocumentNotFoundException( "invalid message " + messageId );

        // Strips the brackets: "<a@b>" gives mid "a@b" and URI "news:a@b", which fetch turns back
        // into "<a@b>".
        String mid = messageId.substring( 1, messageId.length() - 1 );
        String url = "news:" + mid;

        // Caps the stamp at the scan start time, so a future-dated article is stamped with "now"
        // and ages from there in cleanup.
        long lstamp = ( message.date < currentTime ? message.date : currentTime );
        String stamp = Long.toString( lstamp );

        PartContainer partContainer = new PartContainer();
        MetaContainer metaContainer = new MetaContainer();

        Part part = new Part( bytes );
        part.setAsMaster();
        // Declares the part's type as an RFC 822 mail message.
        part.setCertifiedMime( "message/rfc822" );

        partContainer.addPart( part );

        metaContainer.addMeta( "subject", message.subject );
        metaContainer.addMeta( "messageId", mid );
        metaContainer.addMeta( "lastmodifieddate", new Date( message.date ).toString() );
        metaContainer.addMeta( "date", new Date( message.date ).toString() );
        // The posting date is added only when present, 0 meaning absent.
        if ( message.nntpPostingDate != 0 )
            metaContainer.addMeta( "postingdate", new Date( message.nntpPostingDate ).toString() );
        metaContainer.addMeta( "publicurl", url );
        metaContainer.addMeta( "usenetPath", message.path );
        metaContainer.addMeta( "nntpPostingHost", message.nntpPostingHost );

        // because of tree
        String newsgroups = message.newsgroups.toLowerCase().trim();
        if ( newsgroups != null && newsgroups.length() != 0 )
        {
            newsgroups = newsgroups.trim();
            // Splits the Newsgroups header on commas; "comp.lang.java, misc.test" yields two
            // groups after trimming.
            String[] groups = newsgroups.split( Pattern.quote( "," ) );
            for ( String group : groups )
            {
                group = group.trim().toLowerCase();
                if ( group.length() == 0 || ! newsgroupsPat.matcher( group ).matches() )
                    continue;
                // Each valid group gives a tree path with dots turned into slashes,
                // "comp.lang.java" becoming "comp/lang/java", plus the raw group name.
                metaContainer.addMeta( "path", group.replace(".", "/") );
                metaContainer.addMeta( "group", group );
            }
        }

        // threads
        String threadId = mid;
        String references = message.references.toLowerCase().trim();
        if ( references != null && references.length() != 0 )
        {
            // Reduces "<a@x> <b@y>" to "a@x b@y": spaces are removed, "><" becomes a separator,
            // remaining brackets are dropped.
            references = references.replace( " ", "" ).replace( "><", " " ).replace( "<", "" ).replace( ">", "" );
            String[] refs = references.split( " " );
            // The first reference, the thread root, becomes the thread id; a message with no
            // references is its own thread and is marked as not a child.
            if ( refs.length > 0 )
                threadId = refs[0];

            metaContainer.addMeta( "isMessageChild", "true" );
        }
        else
        {
            metaContainer.addMeta( "isMessageChild", "false" );
        }

        metaContainer.addMeta( "threadId", threadId );
        // Messages in the same thread get the same collapsingId because it is hashed from the
        // shared threadId.
        metaContainer.addMeta("collapsingId", Long.toString( getHash( threadId ) ) );

        try
        {
            Document doc = new Document( "news:"+mid, stamp, partContainer, metaContainer );
            doc.setCustomDirective( "dataontology_class", "nntp_post" );
            return doc;
        }
        catch ( RuntimeException e )
        {
            // A RuntimeException from Document construction is turned into
            // DocumentNotFoundException, so scan skips the message instead of aborting.
            throw new DocumentNotFoundException( "could not build Document", e );
        }
    }

    // Accepts only "news:" URIs with a non-empty id; any other URI, or an id the server does not
    // return, ends in DocumentNotFoundException.
    @Override
    public Document fetch(final String uri) throws Exception
    {
        if ( uri.length() > 5 && uri.substring( 0, 5 ).equals( "news:" ) )
        {
            // Reverses messageToDocument: "news:a@b" becomes "<a@b>".
            String mid = "<" + uri.substring( 5 ) + ">";
            log.debug( "fetching: " + mid );

            NNTPServer server = getNNTPConnectorSimple();
            try
            {
                Message message = server.getMessage( mid );
                if ( message != null )
                    return messageToDocument( message );
            }
            finally
            {
                // Disconnects whether the lookup succeeds, returns null or throws.
                server.disconnect();
            }
        }
        throw new DocumentNotFoundException( uri );
    }

    /*
     * Data
     */
    public NNTPConnectorConfig config;
}
