/*
 * Holds the NNTP connector's settings as bean properties with defaults, and checks the port range
 * on set. The connector reads it on every server build and scan, converting timeouts and booleans
 * for the NNTP server. samplify fills in a one-year lifespan so sample configs enable article
 * cleanup.
 */
package com.dalvaza.papi.connectors.nntp;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.IllegalValueException;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.MillisecondsValue;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentConfigSamplify;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;

import java.util.ArrayList;
import java.util.List;

@PropertyLabel("NNTP")
public class NNTPConnectorConfig extends ConnectorConfig implements CVComponentConfig, CVComponentConfigSamplify
{
    /**
     * Defaults to the bare hostname "news".
     */
    protected String host = "news";
    @IsMandatory(true)
    @PropertyLabel("Host")
    @PropertyDescription("NNTP server hostname")
    public void setHost( String host ) { this.host = host; }
    public String getHost() { return host; }

    /**
     * Only 1 to 65535 are stored; 0 or 65536 throws IllegalValueException and keeps the old port.
     */
    protected int port = 119;
    @IsMandatory(false)
    @PropertyLabel("Port")
    @PropertyDescription("NNTP server port")
    public void setPort( int port ) throws IllegalValueException {
        if ( port > 0 && port < 65536 )
            this.port = port;
        else
            throw new IllegalValueException( "illegal port: " + Integer.toString( port ) );
    }
    public int getPort() { return port; }

    /**
     * Comma-separated group patterns passed unchanged to the NNTP server.
     */
    protected String mask = "fr.*,comp.*,humanities.*,misc.*,news.*,rec.*,sci.*,soc.*,talk.*";
    @IsMandatory(false)
    @PropertyLabel("Groups mask")
    public void setMask( String mask ) { this.mask = mask; }
    public String getMask() { return mask; }

    /**
     * Passed to the server as 1 or 0.
     */
    protected boolean fetchAll = false;
    @IsMandatory(false)
    @PropertyLabel("Fetch all")
    @PropertyDescription("Fetch all messages on initial scan")
    public void setFetchAll( boolean fetchAll ) { this.fetchAll = fetchAll; }
    public boolean isFetchAll() { return fetchAll; }

    /**
     * Set through a BooleanChecked wrapper, read as a plain boolean, and passed to the server as 1
     * or 0.
     */
    protected boolean dedupXpost = true;
    @IsMandatory(false)
    @PropertyLabel("Dedup cross-posts")
    @PropertyDescription("Dedup cross-posts (produce only one message)")
    public void setDedupXpost( BooleanChecked dedupXpost ) { this.dedupXpost = dedupXpost.booleanValue(); }
    public boolean isDedupXpost() { return dedupXpost; }

    /**
     * Passed as the first argument when the connector builds its multi-connection server.
     */
    protected int nThreads = 4;
    @IsMandatory(false)
    @PropertyLabel("Number of threads")
    public void setnThreads( int nThreads ) { this.nThreads = nThreads; }
    public int getnThreads() { return nThreads; }

    /**
     * Stored in milliseconds; the connector divides by 1000, giving 120 seconds for this default.
     */
    protected MillisecondsValue readTimeout = new MillisecondsValue( 2L, MillisecondsValue.Unit.min );
    @IsMandatory(false)
    @PropertyLabel("Network read timeout")
    public void setReadTimeout( MillisecondsValue readTimeout ) { this.readTimeout = readTimeout; }
    public MillisecondsValue getReadTimeout() { return readTimeout; }

    protected MillisecondsValue writeTimeout = new MillisecondsValue( 2L, MillisecondsValue.Unit.min );
    @IsMandatory(false)
    @PropertyLabel("Network write timeout")
    public void setWriteTimeout( MillisecondsValue writeTimeout ) { this.writeTimeout = writeTimeout; }
    public MillisecondsValue getWriteTimeout() { return writeTimeout; }

    /**
     * The scan stops at this count when it is above 0; 0 or below means no limit.
     */
    protected long maxMessages = 1000000;
    @IsMandatory(false)
    @PropertyLabel("Max. messages")
    @PropertyDescription("Maximum number of messages to index")
    public void setMaxMessages( long maxMessages ) { this.maxMessages = maxMessages; }
    public long getMaxMessages() { return maxMessages; }

    /**
     * Null by default, which makes scan skip the cleanup of old articles.
     */
    protected MillisecondsValue maxLifeSpan;
    @IsMandatory(false)
    @PropertyLabel("Max. lifespan")
    @PropertyDescription("Maximum lifespan of messages (empty for infinite retention)")
    public void setMaxLifeSpan( MillisecondsValue maxLifeSpan ) { this.maxLifeSpan = maxLifeSpan; }
    public MillisecondsValue getMaxLifeSpan() { return maxLifeSpan; }

    /**
     * Property names for this config, followed by the ones of the base ConnectorConfig.
     */
    public static String[] getMethods() {
        List<String> list = new ArrayList<String>();
        list.add( "Host" );
        list.add( "Port" );
        list.add( "Mask" );
        list.add( "FetchAll" );
        list.add( "DedupXpost" );
        list.add( "nThreads" );
        list.add( "ReadTimeout" );
        list.add( "WriteTimeout" );
        list.add( "MaxMessages" );

        for (String m: ConnectorConfig.getMethods()) {
            list.add(m);
        }
        return list.toArray(new String[0]);
    }
    
    /**
     * Sets the lifespan to 8760 hours, that is 365 days, for sample configs.
     */
    @Override
    public void samplify()
    {
        maxLifeSpan = new MillisecondsValue( 8760L, MillisecondsValue.Unit.h );
    }
}
