/*
 * Indexes LDAP directory entries as documents and serves single entries back on request. scan
 * reads a timestamp checkpoint from the PushAPI and then runs one of two passes: a full pass over
 * every indexed class, or a light pass limited to entries created or modified since that time plus
 * the entries linked to them. It can then delete documents whose entries are gone, and it stores
 * the new checkpoint. For each indexed entry, processEntry walks, depth first, the graph of
 * related entries reached through configured link attributes, and hands every entry to an
 * EntryProcessor that turns attribute values into metas, binary parts or tree-concatenated metas
 * built by browsing that graph. A Context carries the per-pass state these methods share: lookup
 * tables built from the class configs, a GlobalCache of fetched entries and the connection used to
 * follow links.
 */
package com.dalvaza.papi.connectors.ldap;

import com.dalvaza.commons.iterator.FetchIterator;
import com.dalvaza.commons.iterator.IterableIterator;
import com.dalvaza.commons.iterator.SingleElementIterator;
import com.dalvaza.commons.iterator.WrapIterator;
import com.dalvaza.commons.iterator.Wrapper;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.ldap.Attribute;
import com.dalvaza.ldap.AttributeWithRange;
import com.dalvaza.ldap.Connection;
import com.dalvaza.ldap.Entry;
import com.dalvaza.ldap.LDAPException;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.IntrospectableComponent;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.SupportedQuery;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.connectors.ldap.config.LDAPAttrConfig;
import com.dalvaza.papi.connectors.ldap.config.LDAPClassConfig;
import com.dalvaza.papi.connectors.ldap.config.TreeConcatConfig;
import com.dalvaza.papi.connectors.ldap.connection.ConnectionFactory;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorAbortingException;
import com.dalvaza.papi.framework.connectors.ConnectorCapabilities;
import com.dalvaza.papi.framework.connectors.ConnectorConfigCheck;
import com.dalvaza.papi.framework.connectors.ScanModeDefinition;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.security.SecurityToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Binds the connector to LDAPConnectorConfig and declares one extra scan mode, named by
 * ADVANCED_SCAN, whose settings reach scan as an AdvancedScanConfig. It also exposes a
 * CheckConnectivity introspection query, which introspectorExecute answers.
 */
@CVComponentConfigClass(configClass = LDAPConnectorConfig.class, configCheckClass = ConnectorConfigCheck.class)
@CVComponentDescription("LDAP")
@PropertyLabel("LDAP")
@ConnectorCapabilities(scanModes = {
	@ScanModeDefinition(name = LDAPConnector.ADVANCED_SCAN, description = LDAPConnector.ADVANCED_SCAN, configClass = AdvancedScanConfig.class)
})
@IntrospectableComponent(
	introspectorClass = LDAPConnectorIntrospector.class,
	supportedQueries = {
		@SupportedQuery(queryClass = CheckConnectivity.class)
	}
)
public class LDAPConnector extends Connector implements CVComponent {

    // Thrown by fetch when the requested entry cannot be read, or when the fetch processor
    // produces no bytes, such as an attachment name that matches no binary value.
    public static class DocumentNotFoundException extends Exception {
        public DocumentNotFoundException() {
			super();
		}

        public DocumentNotFoundException(String arg0) {
			super(arg0);
		}

        public DocumentNotFoundException(String arg0, Throwable arg1) {
			super(arg0, arg1);
		}
    }

    // Shared by the scan mode annotation and by scan, which casts the scan mode config to
    // AdvancedScanConfig only when the mode name equals this constant.
    public static final String ADVANCED_SCAN = "Advanced Scan";

	// SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern is
	// read from config when a thread first formats a date, which happens only after the
	// constructor has assigned config.
	protected final ThreadLocal<SimpleDateFormat> X208DATEFORMAT = new ThreadLocal<SimpleDateFormat>() {
		protected synchronized SimpleDateFormat initialValue() {
			// the directory's generalized time is in UTC (the pattern ends in Z)
			SimpleDateFormat format = new SimpleDateFormat(config.getDateFormat(), Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format;
		}
	};

	// Assigned by both constructors after the superclass constructor returns; every Context in
	// this class is built from this same object.
	protected LDAPConnectorConfig config;
	protected static Logger log = Logger.getLogger("connector.ldap");

	// The single token attached to every document by getDocumentSecurityTokens.
	protected static final SecurityToken SECURITY_EVERYBODY = new SecurityToken().withToken("Everybody");

	// State for one pass, either a scan phase or a fetch. scan, lightScan and fetch build fresh
	// ones, fill in the connection, class configs and cache, and pass them down to every lookup,
	// link-following and processing method.
	public static class Context {
		public Context(LDAPConnectorConfig config) {
			this.config = config;
		}

		protected LDAPConnectorConfig config;
		/**
		 * Must be set before getEntry or listLdapEntriesDN run, since both call ctx.cache.getCache
		 * without a null check.
		 */
		protected GlobalCache cache;

		/**
		 * Used to follow links, read related entries and read attribute values through
		 * AttributeWithRange; during scans it is the secondary connection, while enumeration uses
		 * the main one.
		 */
		protected Connection connection;

		/**
		 * Keys are the class name, a dot and the normalized attribute name, or the class name
		 * alone for attribute configs without a name; the DN pseudo-attribute, whose ID is null,
		 * looks up that second form. With ignoreCase on, class person and attribute Member give
		 * person.member. Several configs may share one key.
		 */
		protected final HashMap<String,List<LDAPAttrConfig>> attrTable = new HashMap<String,List<LDAPAttrConfig>>();
		/**
		 * Keyed by class name; if two class configs share a name, the later one replaces the
		 * earlier.
		 */
		protected final HashMap<String,LDAPClassConfig> classTable = new HashMap<String,LDAPClassConfig>();
		protected LDAPClassConfig[] classConfigs;

		/**
		 * Adds to the tables without clearing them, so it is called once per Context, before any
		 * lookup through getClassConfig or listAttributeConfigs.
		 */
		protected void setClassConfig(LDAPClassConfig[] classConfigs) {
			this.classConfigs = classConfigs;
			for(LDAPClassConfig clazz : classConfigs) {
				classTable.put(clazz.getName(), clazz);
				for(LDAPAttrConfig attr : clazz.getAttrConfig()) {
					// Normalized with this Context's config so the keys match the lookups made by
					// listAttributeConfigs.
					String key = clazz.getName() + (attr.getName() != null ? "." + normalizeLDAPAttributeName(attr.getName(), this) : "");
					List<LDAPAttrConfig> list = attrTable.get(key);
					if(list == null) {
						list = new ArrayList<LDAPAttrConfig>();
						attrTable.put(key, list);
					}
					list.add(attr);
				}
			}
		}
		public LDAPClassConfig[] getClassConfig() {
			return classConfigs;
		}

		HashMap<String,TreeConcatConfig> concatConfigMap;

		/**
		 * Builds the name-to-config map from the connector settings on first use. A name with no
		 * configured entry gets a default TreeConcatConfig, which is stored so later calls for
		 * that name return the same instance.
		 */
		protected TreeConcatConfig getTreeConcatConfig(String name) {
			if(null == concatConfigMap) {
				concatConfigMap = new HashMap<String, TreeConcatConfig>();
				for(TreeConcatConfig tcc : config.getTreeConcatConfig()) {
					concatConfigMap.put(tcc.getMetaName(), tcc);
				}
			}
			TreeConcatConfig tcc = concatConfigMap.get(name);
			if(null == tcc) {
				tcc = new TreeConcatConfig();
				concatConfigMap.put(name, tcc);
			}
			return tcc;
		}
	}

    // Static variant used while building and querying the Context tables; it reads the case
    // setting from the Context's config.
    protected static String normalizeLDAPAttributeName(String attrName, Context ctx) {
        return ctx.config.isIgnoreCase() ? attrName.toLowerCase() : attrName;
    }

    // Per-pass entry cache that dispatches by class name to a registered ClassCache or to one of
    // two fallbacks. When built with cacheIndexedDns it also records the ids of entries of indexed
    // classes, and after a full scan it serves as the oracle for the clean phase.
    public static class GlobalCache implements EntryExistOracle {
        protected HashMap<String,Cache<EntryWrapper>> map = new HashMap<String, LDAPConnector.Cache<EntryWrapper>>();
        /**
         * Holds ids in the form class:dn; it stays null unless the constructor was asked to track
         * indexed DNs.
         */
        protected HashSet<String> dnSet;

        protected Context ctx;

        public GlobalCache(Context ctx, boolean cacheIndexedDns) {
            this.ctx = ctx;
            if (cacheIndexedDns) dnSet = new HashSet<String>();
        }

        /**
         * Fallback for indexed classes without a class cache while DNs are tracked. It keeps no
         * entry, so getEntry always misses and callers read from LDAP, but each put records the
         * entry's id in dnSet.
         */
        protected Cache<EntryWrapper> dnsCache = new Cache<EntryWrapper>() {
            public EntryWrapper getEntry(String dn) { return null; }
            public boolean isPrefetch() { return false; }
            public void putEntry(EntryWrapper wrap) {GlobalCache.this.dnSet.add(wrap.getId());}
            public Iterator<EntryWrapper> entryIterator() {return null;}
        };

        /**
         * Fallback that stores nothing and always misses.
         */
        protected Cache<EntryWrapper> noOpCache =  new Cache<EntryWrapper>() {
            public void putEntry(EntryWrapper wrap) {}
            public boolean isPrefetch() {return false;}
            public EntryWrapper getEntry(String dn) {return null;}
            public Iterator<EntryWrapper> entryIterator() {return null;}
        };

        /**
         * A registered cache wins. Otherwise an indexed class gets dnsCache when DNs are tracked,
         * and any other class gets noOpCache.
         */
        private Cache<EntryWrapper> getCache(String className) {
            Cache<EntryWrapper> res = map.get(className);
            if(res == null) {
                if(dnSet != null && LDAPConnector.getClassConfig(className,ctx).isIndex()) return dnsCache;
                return noOpCache;
            } else return res;
        }

        public void setCache(String className, Cache<EntryWrapper> cc) {
            map.put(className,cc);
        }

        /**
         * Classes with a registered cache are checked by DN in that cache, and other classes by
         * their class:dn id in dnSet; with neither, every entry counts as missing. For class
         * person and dn cn=a,o=x the set lookup uses person:cn=a,o=x.
         */
        public boolean entryExist(String clazz, String dn) {
            if (map.containsKey(clazz)) return getCache(clazz).getEntry(dn) !=null;
            if (dnSet != null) return dnSet.contains(clazz+":"+dn);
            return false;
        }
    }


	// Factory hook for the per-pass Context; every pass obtains its Context here except fetch,
	// which constructs one directly.
	protected Context newContext(LDAPConnectorConfig config) {
		return new Context(config);
	}

    // The checkpoint holds the start time of the last completed scan, in milliseconds. Without
    // one, since stays null and the scan is full with no clean phase. With one, the scan is light
    // and cleaning runs, unless the Advanced Scan settings ask for a full scan or for no index
    // cleaning.
    public void scan(PushAPI papi, String scanMode, Object scanModeConfig) throws Exception {
        log.info("Starting scan [scanMode:" + scanMode + "]");

        long lastSerial = getSerial(papi);
        // Taken before any entry is read, so entries changed while this scan runs are matched
        // again by the next light scan.
        long newSerial = new Date().getTime();
        Date since = null;
        if (lastSerial > 0)
            since = new Date(lastSerial);

        // Both the light mode and cleaning need a previous checkpoint; the Advanced Scan settings
        // can only turn them off.
        boolean cleanPhaseNeeded = since != null;
        boolean light = since != null;
        if(ADVANCED_SCAN.equals(scanMode)) {
        	AdvancedScanConfig scanConfig = (AdvancedScanConfig)scanModeConfig;
			light = light && !scanConfig.isFullScan();
			cleanPhaseNeeded = cleanPhaseNeeded && scanConfig.isCleanIndex();
        }

        // A light scan needs a creation or modification attribute, set either globally or on every
        // class. With a global one the scan stays light. Otherwise any class lacking both forces a
        // full scan, and the names of such classes are joined: the comma is written only once
        // light is already false, so classes A and C lacking them and B having them give A,C.
        if(light) {
            if(!(nullOrEmpty(config.getCreateAttr()) && nullOrEmpty(config.getModifAttr())))
            	light = true;
            else {
            	boolean hasClassSpecificConfig = false;
            	StringBuilder classesNotConfigured = new StringBuilder();
            	for(LDAPClassConfig lcc : config.getClassConfig()) {
            		if(nullOrEmpty(lcc.getCreateAttr()) && nullOrEmpty(lcc.getModifAttr())) {
            			if(!light)
            				classesNotConfigured.append(",");
            			classesNotConfigured.append(lcc.getName());
            			light = false;
            		} else
            			hasClassSpecificConfig = true;
            	}
            	if(!light) {
            		if(hasClassSpecificConfig)
            			log.debug("Cannot perform a light update as CreateAttr and ModifAttr are not configured for the classes [names:"+classesNotConfigured.toString()+"]");
            		else
            			log.debug("Cannot perform a light update as CreateAttr and ModifAttr are not configured");
            	}
            }
        }

        // The main connection enumerates the entries of each class, and the secondary one follows
        // links. Nested finally blocks close both, even when the scan fails or aborts.
        Connection connection = ConnectionFactory.getFactory(config.getMainConnectionFactoryClass()).buildConnection(config);
		EntryExistOracle indexedDnsOracle=null;
		try {
			Connection secondaryConnection = ConnectionFactory.getFactory(config.getFollowConnectionFactoryClass()).buildConnection(config);
			try {
				// A light scan only sees changed entries and their neighbours, so the clean phase
				// needs a separate oracle that lists every entry of the indexed classes.
				if(light) {
		            lightScan(papi, connection, secondaryConnection, since);
		            if(cleanPhaseNeeded)
		            	indexedDnsOracle = buildIndexedDnsOracle(connection,config);
				} else {
					// The GlobalCache tracks indexed DNs only when cleaning will follow. A full
					// scan puts every indexed entry it reads from LDAP through the cache, so
					// afterwards the cache knows every entry still present.
					Context ctx = newContext(config);
					ctx.connection = secondaryConnection;
					ctx.setClassConfig(config.getClassConfig());
					GlobalCache gc = new GlobalCache(ctx,cleanPhaseNeeded);
					initCacheForScan(ctx, gc, true);
					ctx.cache = gc;
					fullscan(papi, connection, secondaryConnection, ctx);
		            if(cleanPhaseNeeded)
		            	indexedDnsOracle = gc;
				}
				checkAbortingOperation();
				if (cleanPhaseNeeded) {
		            log.info("cleaning index from deleted entries");

		            //getting from the index all dn's documents
		            List<String> toRemove = new ArrayList<String>();
		            for (SyncedEntry status: papi.enumerateSyncedEntries("", EnumerationMode.RECURSIVE_DOCUMENTS)) {
		                String dn = URLDecoder.decode(status.getUri(), "UTF-8");
		                String clazz = dn.substring(0,dn.indexOf(":"));
		                dn = dn.substring(clazz.length()+1);
		                dn = URLDecoder.decode(dn, "UTF-8");
		                clazz = URLDecoder.decode(clazz, "UTF-8");
		                if(!indexedDnsOracle.entryExist(clazz, dn)) {
		                    toRemove.add(status.getUri());
		                }
		                checkAbortingOperation();
		            }
		            log.debug(""+toRemove.size()+" entries deleted");
		            if(toRemove.size() > 0) {
						// Deletions are sent in one batch after the enumeration has finished.
						papi.deleteDocumentList(toRemove.toArray(new String[0]));
		            }
		        }
				// Reached only when every step above completed without an exception, so a failed
				// or aborted scan keeps the old checkpoint and the next scan covers the same
				// period again.
				setSerial(papi, newSerial);
			} finally {
				try { secondaryConnection.close(); } catch (Exception e) {log.warn("Error while closing connection", e);}
			}
		} finally {
			try { connection.close(); } catch (Exception e) {
				log.warn("Error while closing connection", e);
			}
		}
        log.info("End of scan");

    }

	// Step one enumerates, with the time filter, every class under the reversed configs from
	// dualClassConfig, then follows their links with the no-op processor. entriesToConsider thus
	// gathers each changed entry and every entry whose document draws on one. Step two reads each
	// gathered entry of an indexed class again, with a Context built from the real configs, and
	// indexes it.
	protected void lightScan(PushAPI papi, Connection connection, Connection secondaryConnection, Date since) throws LDAPException, ConnectorAbortingException {
		log.info("Light scan");

        // STEP 1 : enumerating item previously created or modified and others related items (children, categories...)
        Context ctx = newContext(config);
        // The reversed configs make link following run from a changed entry to the entries that
        // point at it.
        ctx.setClassConfig(dualClassConfig(config.getClassConfig()));
        // No DN tracking here: the clean phase after a light scan uses buildIndexedDnsOracle
        // instead.
        GlobalCache gc = new GlobalCache(ctx,false);
        initCacheForScan(ctx, gc, false);
        ctx.cache = gc;
        ctx.connection = secondaryConnection;

        // Keyed by entry id; it is both the result set and the visited map passed to processEntry,
        // which adds every entry it reaches.
        Map<String,ProcessingEntryWrapper> entriesToConsider = new HashMap<String,ProcessingEntryWrapper>();

        log.info("Enumerating changed or created entries");
        for(LDAPClassConfig classCfg : ctx.getClassConfig()) {
            log.debug("Enumerating changed or created entries of class [name:" + classCfg.getName() + "]");
            long nb = 0;
            Cache<EntryWrapper> cc = gc.getCache(classCfg.getName());
            for(Entry e : enumerateLdapEntries(connection, since, classCfg, null, ctx)) {
				EntryWrapper wrap = newEntryWrapper(e,classCfg,ctx);
                if(cc != null) cc.putEntry(wrap);
                ProcessingEntryWrapper dew = noOpProcessor.newProcessingEntryWrapper(wrap);
                entriesToConsider.put(wrap.getId(), dew);
                nb++;
            }
            checkAbortingOperation();
            log.debug("Found "+nb+" items of class [name:" + classCfg.getName() + "] changed");
        }

        //browsing recursively all pointing objects
        log.info("Enumerating entries related to changed or created entries");
        // Iterates over a copy because processEntry adds entries to the map during the loop.
        for(ProcessingEntryWrapper changedEntry : new ArrayList<ProcessingEntryWrapper>(entriesToConsider.values())) {
            processEntry(changedEntry, entriesToConsider, changedEntry.ew.classConfig, noOpProcessor, ctx);
            checkAbortingOperation();
        }
        log.debug(""+entriesToConsider.size()+" entries related to changed or created entries");
        // STEP 2 : using marked items, indexing
        ctx = newContext(config);
        ctx.setClassConfig(config.getClassConfig());
        // Fresh cache and Context built from the real configs, so nothing read under the reversed
        // configs is reused for indexing.
        gc = newCache(ctx,false);
        ctx.cache = gc;
        ctx.connection = secondaryConnection;
        initCacheForScan(ctx, gc, false);
        long nb = 0;
        log.info("Indexing");
        for(LDAPClassConfig classCfg : config.getClassConfig()) {
            if(classCfg.isIndex()) {
                int nbClass = 0;
                log.debug("Indexing the class "+classCfg.getName());
                for(ProcessingEntryWrapper entry : entriesToConsider.values()) {
                    // Gathered wrappers carry the reversed config, which keeps the source class
                    // name, so the match is made by name.
                    if(entry.ew.getClassConfig().getName().equals(classCfg.getName())) {
                        EntryWrapper ew = getEntry(entry.ew.getDn(), classCfg, ctx, ctx.connection); // read again with the class's own attributes
                        // A null result, an entry that can no longer be read, is skipped but still
                        // counted in nbClass.
                        if(ew != null) index(ew,classCfg, papi, ctx);
                        nbClass ++;
                        checkAbortingOperation();
                    }
                }
                log.debug("" + nbClass + " entries of class [name:" + classCfg.getName() + "] indexed");
                nb += nbClass;
            }
        }
        log.info("" +nb+" entries indexed");
	}

	// Lazily runs one search per indexed class, requesting no attributes, and maps each result to
	// class:dn; fetchNext returns null after the last class. All ids are loaded into a set that
	// backs the returned oracle, so memory grows with the number of indexed entries.
	protected EntryExistOracle buildIndexedDnsOracle(Connection connection ,final LDAPConnectorConfig config) {
		FetchIterator<String> fetchIt = new FetchIterator<String>() {
			// Starts at -1 because the loop pre-increments before reading a class.
			int index=-1;
			@Override
			protected Iterator<? extends String> fetchNext() {
				while(++index < config.getClassConfig().length){
					final LDAPClassConfig cc = config.getClassConfig()[index];
					if(!cc.isIndex()) continue;
					Wrapper<Entry, String> wrap = new Wrapper<Entry, String>() {
						public String wrap(Entry t) {
							return cc.getName()+":"+t.getDN();
						}
					};

					String filter = getFilter(cc,null,config,null);
					String base = cc.getBase();
                    if(nullOrEmpty(base)) base = config.getBaseSafe();
					try {
						Iterator<Entry> entryIt = connection.search(base, filter, new ArrayList<String>(),config.getScope().scope,config.getTimeoutMilliseconds());
						return new WrapIterator<Entry,String>(entryIt,wrap);
					} catch (LDAPException e) {
						// fetchNext cannot throw checked exceptions, so LDAP failures come out of
						// the iteration below as RuntimeException and propagate out of scan.
						throw new RuntimeException(e.getMessage(),e);
					}
				}
				return null;
			}
		};

		HashSet<String> set = new HashSet<String>();
		for(String s : it(fetchIt)) set.add(s);

		return new EntryExistOracle() {
			public boolean entryExist(String clazz, String dn) {
				return set.contains(clazz+":"+dn);
			}
		};
	}

	/**
	 * Quand deux classes contiennent chacun des attributs qui pointent vers l'autre classe, il faut "transposer" les attributs
	 * afin de pouvoir enumerer tous les objets lies a des objets a indexer.
	 * Par exemple:
	 *
	 * class 1 , attr1, attr2
	 * class 2 , attr3, attr4
	 * class 1, attr1 is joined to class 2 attr3
	 * class 2, attr4 is joined to class 1 attr2
	 *
	 * donnera:
	 * class , attribute ( joined class , attribute )
	 * 1 , attr1 ( 2 , attr3 )
	 * 1 , attr2 ( 2 , attr4 )
	 * 2 , attr3 ( 1 , attr1 )
	 * 2 , attr4 ( 1 , attr2 )
	 */
	protected LDAPClassConfig[] dualClassConfig(LDAPClassConfig[] classConfigs) {
		// Every config with a target class produces a reverse config on that target class. It
		// points back to the source's class name, with name and join attribute swapped. The
		// reverse configs carry no meta name, so they only drive link following and never produce
		// metas. Prefetch is turned off for the dual classes.
		List<LDAPClassConfig> newClassConfigs = new ArrayList<LDAPClassConfig>();
		// Pre-filled with every class name so reversed configs can be attached to any target
		// class.
		HashMap<String,List<LDAPAttrConfig>> newAttrsByClazz = new HashMap<String, List<LDAPAttrConfig>>();
		for(LDAPClassConfig classA : classConfigs) {
			newAttrsByClazz.put(classA.getName(), new ArrayList<LDAPAttrConfig>());
		}
		for(LDAPClassConfig clazzA : classConfigs) {
			for(LDAPAttrConfig attrA1 : clazzA.getAttrConfig()) {
				if(notNullAndNotEmpty(attrA1.getClazz())) {
					// For a join link, class group with attribute member joined on person
					// attribute uid yields, on person, a config named uid joined on member and
					// pointing to group. For a direct DN link, with no join attribute, the
					// reversed name is null. It then keys on the class alone and matches the DN
					// pseudo-attribute, so the person's own DN is searched in the member values of
					// groups.
					LDAPAttrConfig attrB1 = new LDAPAttrConfig();
					attrB1.setClazz(clazzA.getName());
					attrB1.setDominoWildcard(attrA1.isDominoWildcard());
					attrB1.setWindowsSID(attrA1.isWindowsSID());
					attrB1.setName(attrA1.getJoinAttribute());
					attrB1.setJoinAttribute(attrA1.getName());
					newAttrsByClazz.get(attrA1.getClazz()).add(attrB1);
				}
			}
		}
		for(LDAPClassConfig classA : classConfigs) {
			List<LDAPAttrConfig> attrsB = newAttrsByClazz.get(classA.getName());
			// The dual class keeps the name, objectClass, base, filter and time attributes of its
			// source, so enumeration and the since filter behave the same; only its attribute list
			// and prefetch setting differ.
			LDAPClassConfig classB = new LDAPClassConfig();
			classB.setName(classA.getName());
			classB.setClazz(classA.getClazz());
			classB.setPrefetch(false);
			classB.setCache(classA.isCache());
			classB.setAttrConfig(attrsB.toArray(new LDAPAttrConfig[0]));
			classB.setBase(classA.getBase());
			classB.setCreateAttr(classA.getCreateAttr());
			classB.setModifAttr(classA.getModifAttr());
			classB.setFilter(classA.getFilter());
			newClassConfigs.add(classB);
		}
		return newClassConfigs.toArray(new LDAPClassConfig[0]);
	}

	public void fullscan(PushAPI papi, Connection connection, Connection secondaryConnection, Context ctx) throws Exception {
		log.info("full scan");
        // Step one loads every prefetched class into its cache. Step two indexes each indexed
        // class, from the cache when it was prefetched and otherwise by enumerating LDAP. It
        // reuses any wrapper already cached while links were followed, so that wrapper's computed
        // links are not computed again.
        boolean prefetch = true;
        // STEP 1 : pre-loading objects
        if(prefetch) {  //prefetching items for certains classes
            for(LDAPClassConfig classCfg : ctx.getClassConfig()) {
                if(classCfg.isPrefetch()) {
                    log.debug("prefetching the class " + classCfg.getName());
                    Cache<EntryWrapper> cc = ctx.cache.getCache(classCfg.getName());
                    // Skips the class unless its cache was registered as prefetched; only then
                    // does the cache hold every entry, which getEntry and step two rely on.
                    if(!cc.isPrefetch()) continue;
                    int nb =0;
                    for(Entry e : enumerateLdapEntries(connection, null, classCfg, null, ctx)) {
                        cc.putEntry(newEntryWrapper(e,classCfg,ctx));
                        nb++;
                    }
                    log.debug("" + nb + " items of class " + classCfg.getName()+ " prefetched");
                }
                checkAbortingOperation();
            }
        }
        // STEP 2 : indexing entries
        long nb = 0;
        log.info("Indexing");
        for(LDAPClassConfig classCfg : ctx.getClassConfig()) {
            if(classCfg.isIndex()) {
                int nbClass = 0 ;
                log.debug("Indexing class [name:" + classCfg.getName() + "]");
                Cache<EntryWrapper> cc = ctx.cache.getCache(classCfg.getName());
                if ( prefetch && classCfg.isPrefetch() ) {
                    for ( EntryWrapper item : it(cc.entryIterator())) {
                        index(item,classCfg,papi,ctx);
                        nbClass++;
                        checkAbortingOperation();
                    }
                }
                else {
                    for(Entry e : enumerateLdapEntries(connection, null, classCfg, null, ctx)) {
                        EntryWrapper item = null;
                        if ( cc != null ) {
                        	item = cc.getEntry(e.getDN());
                        }

                        // Putting the new wrapper also feeds dnsCache, which is how the
                        // GlobalCache learns the DNs still present for the clean phase.
                        if ( item == null ) {
                            item = newEntryWrapper(e, classCfg, ctx);
                            if( cc != null )
                                cc.putEntry(item);
                        }
                        index(item, classCfg, papi, ctx);
                        nbClass++;
                        checkAbortingOperation();
                    }
                }
                log.debug("" + nbClass + " entries of class [name:" + classCfg.getName() + "]indexed" );
                nb += nbClass;
            }
        }
        log.info("" + nb + " entries indexed");
	}

    protected Iterable<Entry> enumerateLdapEntries(Connection connection,Date since, LDAPClassConfig classCfg,Set<String> additionalAttributes, Context ctx) throws LDAPException {
        // Requests objectClass, the configured attribute names and any extras, and falls back to
        // the connector base when the class base is empty. The scope comes from the connector
        // config, and the filter from getFilter with the given since.
        String filter = getFilter(classCfg, since, ctx.config, null);

        List<String> attrs = buildAttrList(classCfg);
        if(additionalAttributes != null)
            attrs.addAll(additionalAttributes);

        String base = classCfg.getBase();
        if(nullOrEmpty(base)) base = ctx.config.getBaseSafe();
        return it(connection.search(base,filter,attrs,config.getScope().scope, ctx.config.getTimeoutMilliseconds()));
    }

    /**
     * Indexes an entry.
     */
    protected void index(EntryWrapper wEntry, LDAPClassConfig classCfg, PushAPI papi, Context ctx) {
        log.debug("Indexing document [dn:" + wEntry.entry.getDN() + "]");

        Document doc = toDocument(wEntry,classCfg, ctx);

        if( doc != null ) {
            // A push failure is logged and skipped, so the scan continues with the next entry.
            try {
                papi.addDocument(doc);
                log.debug("Document [dn:" + wEntry.entry.getDN() + "] Indexed.");
            } catch(PushAPIException e) {
                log.warn("Error while pushing " + doc.getUri(), e);
            }
        }
    }

    protected Document toDocument(EntryWrapper wEntry, LDAPClassConfig classCfg, Context ctx) {
        // The URI is the double-encoded class:dn id that the clean phase and fetch decode.
        Document doc = new Document(encodeURI(toUri(wEntry.entry.getDN(),classCfg.getName())));
        doc.setCustomDirective("datamodel_class", "ldap_record");
        doc.getMetaContainer().addMeta("class", classCfg.getName());

        PapiDocumentBuilderEntryProcessor pah = newPapiDocumentBuilderEntryProcessor(doc, ctx);

        // dewMap is the visited map for this document only, so every document walks its related
        // entries again; wrappers served from a class cache keep their computed links.
        HashMap<String,DocumentEntryWrapper> dewMap = new HashMap<String,DocumentEntryWrapper>();
        DocumentEntryWrapper dew = pah.newProcessingEntryWrapper(wEntry);
        pah.setRootEntry(dew);
        processEntry(dew,dewMap, classCfg, pah, ctx);

        return doc;
    }

    protected String toUri(String dn, String className) {
        return encodeURI(className) + ":" + encodeURI(dn);
    }



    // Depth-first walk in post-order. The entry is marked visited before its links are followed,
    // which stops cycles, and it is handed to the processor only after every reachable entry has
    // been, so the root entry is processed last. A link whose read throws is logged and its branch
    // skipped; a null from getEntry skips it too.
    protected <T extends ProcessingEntryWrapper> void processEntry(T wEntry, Map<String,T> entriesAlreadyProcessed, LDAPClassConfig classCfg, EntryProcessor<T> processor, Context ctx) {
        listRelatedEntriesDNs(wEntry.ew, classCfg, ctx);
        entriesAlreadyProcessed.put(wEntry.ew.getId(),wEntry);
        for(EntryDN itemToFollow : wEntry.ew.entryDNsToFollow) {
            if(entriesAlreadyProcessed.containsKey(itemToFollow.id)) continue;
            try {
                EntryWrapper entryItemToFollow = getEntry(itemToFollow.dn, itemToFollow.classConfig, ctx,ctx.connection);
                if ( entryItemToFollow != null ) {
	                T dew = processor.newProcessingEntryWrapper(entryItemToFollow);
	                processEntry(dew,entriesAlreadyProcessed, itemToFollow.classConfig, processor, ctx);
                }
            } catch ( Exception e) {
                log.debug("not found entry [dn:" + itemToFollow.dn + "]",e);
            }
        }
        processor.processEntry(wEntry,classCfg, ctx);
    }

    // Classes that are prefetched or cached get a ClassCache, marked as prefetched only when the
    // caller asks for prefetching and the class is configured for it. Other classes fall back to
    // the GlobalCache defaults.
    protected void initCacheForScan(Context ctx,GlobalCache gc, boolean prefetch) {
        for ( LDAPClassConfig classCfg : ctx.getClassConfig() ) {
            if ( classCfg.isPrefetch() || classCfg.isCache() ) {
                boolean classPrefetched = prefetch && classCfg.isPrefetch();
                log.debug("Add class cache for class [name:" + classCfg.getName() + "] [prefetched:" + classPrefetched + "]");
                gc.setCache(classCfg.getName(), new ClassCache(classPrefetched));
            } else {
                log.debug("No class cache for class [name:" + classCfg.getName() + "]");
            }
        }
    }
    protected GlobalCache newCache(Context ctx, boolean cacheIndexedDns) {
        return new GlobalCache(ctx, cacheIndexedDns);
    }

    /**
     * Cached LDAP Entry.
     */
    protected static class EntryWrapper implements IEntry{
        Entry entry;
        /**
         * Null until listRelatedEntriesDNs fills it. The id below is class:dn, so the same DN read
         * under two classes yields two distinct wrappers.
         */
        Set<EntryDN> entryDNsToFollow;
        String id;
        LDAPClassConfig classConfig;

        EntryWrapper(Entry e, LDAPClassConfig classConfig) {
            this.entry=e;
            this.id = classConfig.getName()+":"+e.getDN();
            this.classConfig = classConfig;
        }
		public String getDn() {return entry.getDN();}
		public LDAPClassConfig getClassConfig() {return classConfig;}
		public String getId() {return id;}
    }

    protected static class ProcessingEntryWrapper {
        /**
         * Per-processor wrapper around a shared EntryWrapper; subclasses carry the state a
         * processor builds up for one document.
         */
        EntryWrapper ew;
        public ProcessingEntryWrapper(EntryWrapper ew) {
            this.ew = ew;
        }
    }

    protected static class MetaStack implements Iterable<List<String>> {
        /**
         * Holds, for one meta name, the value lists of the nodes on the current browsing path,
         * with the root at the bottom. lastPop is false right after a push and true after a pop.
         * In endNode a false value therefore means no deeper node carried the meta, so the node is
         * the last one of its branch.
         */
        Stack<List<String>> stack = new Stack<List<String>>();
        boolean lastPop = true;

        public void add(List<String> s) {lastPop = false;stack.add(s);}
        public List<String> pop(){
            lastPop = true;
            return stack.pop();
        }
        /**
         * Yields every combination taking one value from each list, in odometer order with the
         * bottom list changing fastest: lists [a,b] and [x,y] give [a,x], [b,x], [a,y], [b,y].
         * Each result is a fresh copy, so callers may reorder it.
         */
        public Iterator<List<String>> iterator() {
            List<Iterator<String>> iterators = new ArrayList<Iterator<String>>();
            for(List<String> ls : stack) iterators.add(ls.iterator());

            return new Iterator<List<String>>() {
                List<String> next;
                public boolean hasNext() {
                    for(Iterator<String> a : iterators)
                        if(a.hasNext()) return true;
                    return false;
                }

                public List<String> next() {
                    if(next == null) {
                        next = new ArrayList<String>();
                        for(Iterator<String> a : iterators)
                            next.add(a.next());
                        return new ArrayList<String>(next);
                    }
                    int i=0;
                    for(i = 0; i< iterators.size() ; i++) {
                        Iterator<String> current = iterators.get(i);
                        if(current.hasNext()) {
                            next.set(i, current.next());
                            break;
                        } else {
                            // An exhausted position restarts from its first value and the carry
                            // moves on to the next list.
                            current = stack.get(i).iterator();
                            iterators.set(i, current);
                            next.set(i, current.next());
                        }
                    }
                    return new ArrayList<String>(next);
                }

                public void remove() {throw new RuntimeException("Not Implemented");}};
        }
    }
    // Read-only graph over the entries a processor collected, with nodes made on demand from ids.
    // An id missing from the map gives a node with a null id, which browseGraph skips, so links to
    // entries never read are ignored.
    static class DocumentGraph {
        HashMap<String,DocumentEntryWrapper> entryMap;
        private class NodeImpl implements Node<NodeImpl> {
            DocumentEntryWrapper dew;
            public NodeImpl(String id) {
                this.dew = entryMap.get(id);
            }

            public String getId() {if (dew == null) return null; else return dew.ew.getId();}

            public Iterator<NodeImpl> iterator() {
                Iterator<EntryDN> it = dew.ew.entryDNsToFollow.iterator();
                WrapIterator<EntryDN, NodeImpl> wp = new WrapIterator<EntryDN, NodeImpl>(it, new Wrapper<EntryDN, NodeImpl>(){
                    public NodeImpl wrap(EntryDN t) {
                        return new NodeImpl(t.getId());
                    }
                    });
                return wp;
            }

            @Override
            public boolean equals(Object obj) {
            	if(obj instanceof NodeImpl) {
            		NodeImpl ni = (NodeImpl) obj;
            		// Equality and hash use the id; browseGraph only puts nodes with a non-null id
            		// into its set.
            		return ni.getId().equals(this.getId());
            	} else
            		return false;
            }
            @Override
            public int hashCode() {
            	return this.getId().hashCode();
            }
        }

        public NodeImpl getNode(String id) {
            return new NodeImpl(id);
        }

        public DocumentGraph(HashMap<String, DocumentEntryWrapper> entryMap) {
            this.entryMap = entryMap;
        }
    }

    // Collects tree-concatenated meta values while browseGraph walks the document graph. ctx must
    // be set before browsing because endNode reads TreeConcatConfig through it. Values gather in
    // sets, so identical concatenations collapse.
    static class ConcatenateMetaGraphBrowsingContext implements GraphBrowsingContext<DocumentGraph.NodeImpl> {
        HashMap<String, MetaStack> map = new HashMap<String, MetaStack>();
        HashMap<String,Set<String>> metas = new HashMap<String, Set<String>>();
        Context ctx;
        public MetaStack getMetaStack(String metaName) {
            MetaStack pp = map.get(metaName);
            if(pp == null) {
                pp = new MetaStack();
                map.put(metaName, pp);
            }
            return pp;
        }

        public Set<String> getMetaValueList(String meta) {
            Set<String> pp = metas.get(meta);
            if(pp ==null) {
                pp = new HashSet<String>();
                metas.put(meta, pp);
            }
            return pp;
        }

        /**
         * Pushes this node's values for every concatenated meta it carries; nodes without a meta
         * leave that stack alone.
         */
        public void startNode(DocumentGraph.NodeImpl n) {
            for(String s : n.dew.concatenedMeta.keySet())
                getMetaStack(s).add(n.dew.concatenedMeta.get(s));
        }

        /**
         * Emits only at the last node of a branch for that meta, turning each combination of
         * values along the path into one string; the pop then removes this node's own push. For
         * path values Company, Sales, Team with separator /: default gives Company/Sales/Team,
         * reverse order gives Team/Sales/Company, max depth 2 gives Company/Sales and max depth -2
         * gives Sales/Team.
         */
        public void endNode(DocumentGraph.NodeImpl n) {
            for(String s :  n.dew.concatenedMeta.keySet()) {
                MetaStack pp = getMetaStack(s);
                if(!pp.lastPop) {
                    TreeConcatConfig tcc = ctx.getTreeConcatConfig(s);

                    //handle concatenation

                    Set<String> metas = getMetaValueList(s);

                    for(List<String> ls:pp) {
                        StringBuilder sb = new StringBuilder();
                        if(tcc.isReverseOrder()) Collections.reverse(ls);
                        int index = 0 ;
                        int nbTokens = 0;
                        for(String v : ls) {
                            // A negative max depth keeps the last tokens: with -2 and five values,
                            // the first three are skipped. A positive one stops after that many
                            // tokens, and zero keeps them all.
                            if ( tcc.getMaxDepth() < 0 && index++ - tcc.getMaxDepth() < ls.size())
                                continue;
                            if ( tcc.getMaxDepth() > 0 && nbTokens+1 > tcc.getMaxDepth())
                                break;

                            if(nbTokens++ > 0) sb.append(tcc.getSeparator());
                            sb.append(v);
                        }
                        metas.add(sb.toString());
                    }
                }
                pp.pop();
            }
        }
    }

    // Depth-first over every simple path from the root. The branch set holds only the nodes on the
    // current path and each node leaves it on return, so cycles are cut, but a node reached by two
    // paths is visited twice and gives one concatenation per path. The node leaves the branch
    // before endNode runs.
    protected static <N extends Node<N>> void browseGraph(N n, GraphBrowsingContext<N> b, HashSet<? super N> nodesInCurrentBranch) {
    	if(n.getId()==null) return;
        nodesInCurrentBranch.add(n);

        b.startNode(n);
        for (N nn : n) {
        	if(nn.getId()==null || nodesInCurrentBranch.contains(nn)) continue;
            browseGraph(nn,b, nodesInCurrentBranch);
        }
        nodesInCurrentBranch.remove(n);
        b.endNode(n);
    }

    protected static class DocumentEntryWrapper extends ProcessingEntryWrapper {
        Set<ProcessingEntryWrapper> predecessorSet = new HashSet<ProcessingEntryWrapper>();
        /**
         * Maps a meta name to this entry's values for tree-concatenated attributes, in the order
         * read.
         */
        HashMap<String,List<String>> concatenedMeta = new HashMap<String, List<String>>();
        public DocumentEntryWrapper(EntryWrapper ew) {
            super(ew);
        }

        public void addConcatenedMeta(String key, String value) {
            List<String> ls = concatenedMeta.get(key);
            if(null ==ls) {
                ls =new ArrayList<String>();
                concatenedMeta.put(key, ls);
            }
            ls.add(value);
        }
    }


    // Callbacks made by browseGraph on entering a node and after all of that node's descendants.
    protected interface GraphBrowsingContext<N extends Node<N>> {
        void startNode(N n);
        void endNode(N n);
    }

    // A node iterates over its successors; a null id marks a node to skip.
    public static interface Node<T extends Node<T>> extends Iterable<T>{
        String getId();
        public Iterator<T> iterator();
    }

    // Checks the class cache first; a miss in a prefetched cache means the entry does not exist,
    // so no LDAP read is made. Otherwise it searches with the DN as base, scope 0 (the LDAP
    // base-object scope) and the class filter, so an entry of another objectClass is not found.
    // Failures and misses are logged and give null, and a hit is cached.
    public EntryWrapper getEntry(String dn, LDAPClassConfig classcfg, Context ctx, Connection connection) {
        Cache<EntryWrapper> cc = ctx.cache.getCache(classcfg.getName());
        EntryWrapper res = null;
        if(cc != null) {
            res = cc.getEntry(dn);
            if(res == null && cc.isPrefetch()) {
                log.debug("Not found entry [dn:" + dn + "] in prefetched cache of class [name:" + classcfg.getName() + "]");
                return null;
            }
        }
        if(res == null){
            try {
                for ( Entry e : it(connection.search(dn, getFilter(classcfg, null, ctx.config, null), buildAttrList(classcfg), 0, ctx.config.getTimeoutMilliseconds()))) {
                    if( res!= null ) log.warn("Found more than one entry corresponding to the dn " + dn);
                    res = newEntryWrapper(e,classcfg,ctx);
                }
                if ( res != null )  {
                    if ( cc != null )
                        cc.putEntry(res);
                }
                else {
                    log.warn("Didn't find entry [dn:" +dn+"]");
                }
            } catch ( LDAPException e ) {
                log.warn("Didn't find entry [dn:" +dn+"]", e);
            }
        }

        return res;
    }

	// The single point where scans, lookups and link searches create wrappers, so a subclass can
	// return its own type.
	protected EntryWrapper newEntryWrapper(Entry e, LDAPClassConfig classcfg,
			Context ctx) {
		return new EntryWrapper(e,classcfg);
	}


    // A link target. Equality and hash use the class:dn id, so duplicate links collapse in the set
    // built by listRelatedEntriesDNs.
    protected static final class EntryDN implements IEntry {
        LDAPClassConfig classConfig;
        String dn;
        String id;
        public EntryDN(LDAPClassConfig classConfig, String dn) {
            this.classConfig = classConfig;
            this.dn = dn;
            this.id = classConfig.getName()+":"+dn;
        }
        public String getId() {return id;}
        public String getDn() {return dn;}
        public LDAPClassConfig getClassConfig() {return classConfig;}
        public boolean equals(Object arg0) {
        	if(! (arg0 instanceof EntryDN)) return false;
        	return id.equals(((EntryDN)arg0).id);
        }
        public int hashCode() {return id.hashCode();}
    }



    /**
     * Computes (once) the DNs of the entries related to this entry and stores them in the wrapper.
     */
    protected Set<EntryDN> listRelatedEntriesDNs(EntryWrapper wEntry, LDAPClassConfig classcfg, final Context ctx) {
        if(wEntry.entryDNsToFollow != null)
            return wEntry.entryDNsToFollow;

        log.debug("Expanding item " + wEntry.entry.getDN() + " from class " + classcfg.getName());
        Set<EntryDN> dnsToFollow = new HashSet<EntryDN>();

        //browsing attributes for creating itemToFollow
        for(Attribute attr : it(wEntry.entry.listAttributes())) {
        	// Values are read through AttributeWithRange, bound to the entry's DN and the pass
        	// connection. Each attribute is matched against this class's attribute configs, and
        	// after the loop the DN itself is matched through a pseudo-attribute.
        	attr = new AttributeWithRange(attr, wEntry.entry.getDN(), ctx.connection);
            listRelatedEntriesDNsFromAttribute(attr, wEntry, classcfg, dnsToFollow,ctx);
        }
        listRelatedEntriesDNsFromAttribute(createFakeAttributeForDN(wEntry.entry.getDN()),wEntry, classcfg,dnsToFollow,ctx);

        wEntry.entryDNsToFollow = dnsToFollow;
        return dnsToFollow;
    }
    // Its null ID makes listAttributeConfigs look up the configs keyed by class name alone, those
    // without an attribute name.
    private static Attribute createFakeAttributeForDN(final String dn) {
    	return new Attribute() {
			public Iterator<Object> listValues() throws LDAPException {
				return new SingleElementIterator<Object>(dn);
			}
			public String getID() {
				return null;
			}
		};
    }

    // Handles each config on this attribute that names a class known to the Context. With a join
    // attribute, the string values are searched as join values in that class. Without one, each
    // string value is taken as a target DN, except enabled Domino wildcards starting with *, which
    // are expanded by search. Non-string values are ignored, and an LDAP error is logged and skips
    // the rest of that config.
    protected Set<EntryDN> listRelatedEntriesDNsFromAttribute(Attribute attr, EntryWrapper wEntry, LDAPClassConfig classcfg, Set<EntryDN> itemsToFollow, Context ctx) {
        List<LDAPAttrConfig> attrCfgs = listAttributeConfigs(attr.getID(),classcfg.getName(), ctx);

        for(LDAPAttrConfig attrCfg:attrCfgs) {
            if(notNullAndNotEmpty(attrCfg.getClazz())) {
                LDAPClassConfig lcc = getClassConfig(attrCfg.getClazz(),ctx);
                if(lcc != null){
                    try {
                        /**
                         * Indirect relation using LDAPAttrConfig.joinAttribute
                         */
                        if(attrCfg.getJoinAttribute() != null) {
	                        List<String> values = new ArrayList<String>();
	                        for(Object attrV : it(attr.listValues())) {
	                        	if(attrV instanceof String) {
		                        	String value = (String)attrV;
		                        	values.add(value);
	                        	}
	                        }
	                    	values = wildcardExpansion(values,attrCfg.isDominoWildcard());
	                        String base = lcc.getBase();
	                        if(nullOrEmpty(base)) base = ctx.config.getBaseSafe();

	                        for(String dn : listLdapEntriesDN(base,lcc,attrCfg,values,ctx)) {
	                            itemsToFollow.add(new EntryDN(lcc,dn));
	                        }
                        /**
                         * Direct attribute relation
                         */
                        } else {
                        	List<String> wildcardDns=new ArrayList<String>();
                            for(Object attrV : it(attr.listValues())){
                            	if(attrV instanceof String) {
	                            	String value = (String) attrV;
	                            	if(attrCfg.isDominoWildcard() && value.startsWith("*"))
	                            		wildcardDns.add(value);
	                            	else
	                            		itemsToFollow.add(new EntryDN(lcc,value));
                            	}
                            }

                            //cas special *all* *$TEMPLATE* ...
		                	if(attrCfg.isDominoWildcard() && wildcardDns.size() > 0) {
		                		for(String wildcardDn : wildcardDns) {
			                        // A lone * searches from the empty base; otherwise the first
			                        // two characters are dropped, so *,o=acme searches under
			                        // o=acme for entries of the target class.
			                        String base =  wildcardDn.length() == 1 ? "" : wildcardDn.substring(2);
				                    for(String dn : listLdapEntriesDN(base,lcc,null,null,ctx)) {
			                            itemsToFollow.add(new EntryDN(lcc,dn));
			                        }
		                		}
		                	}
                        }
                    } catch ( LDAPException e1) {
                        log.warn("An error occured while browsing values from entry " + wEntry.entry.getDN());
                    }
                }
            }
        }

        return itemsToFollow;
    }

	// Turns commas into slashes and, for each slash, builds the value \2a followed by the rest of
	// the name from that slash: CN=John,OU=Sales,O=Acme gives \2a/OU=Sales/O=Acme and \2a/O=Acme.
	// The new values are appended to the input list, but only they are returned, so the caller's
	// join search uses them alone.
	protected List<String> wildcardExpansion(List<String> v,boolean doExpansion) {
		if(!doExpansion) return v;
		Set<String> newValues = new HashSet<String>();
		for(String value : v) {
			String notesDn= value.replace(",","/");
			for(int pos = notesDn.indexOf("/") ;pos != -1; pos = notesDn.indexOf("/",pos+1)) {
				String wildcardGroupId = "\\2a" + notesDn.substring(pos);
				newValues.add(wildcardGroupId);
			}
		}
		v.addAll(newValues);
		return new ArrayList<String>(newValues);
	}

    // If the target class is cached but not prefetched, its full attribute list is requested and
    // each hit not yet cached is stored, sparing a later read in getEntry; otherwise only DNs are
    // requested. With a join config, values m1 and m2 on join attribute mail give
    // (|(mail=m1)(mail=m2)), which getFilter combines with the class filter. With no values the
    // join part is dropped, so every entry of the class matches.
    protected List<String> listLdapEntriesDN(String base, LDAPClassConfig clazz, LDAPAttrConfig attrConfig, List<String> attributeValues, Context ctx) throws LDAPException {
    	List<String> attrs = null;
        Cache<EntryWrapper> cc = null;
        if (!clazz.isPrefetch() && clazz.isCache()) {
            attrs = buildAttrList(clazz);
            cc = ctx.cache.getCache(clazz.getName());
        }
        else
            attrs = new ArrayList<String>();
        String filter = null;

        if(attrConfig != null) {
        	StringBuilder filterBuilder = new StringBuilder("(|");
        	int i=0;
	        for(String value : attributeValues) {
	        	filterBuilder.append("(").append(attrConfig.getJoinAttribute()).append("=").append(escapeFilterValue(value,attrConfig.isDominoWildcard())).append(")");
	        	i++;
	        }
	        if(filterBuilder.length()>2) {
	        	filterBuilder.append(")");
	        	filter = filterBuilder.toString();
	        }
        }
        filter = getFilter(clazz, null, ctx.config,filter);
        List<String> res = new ArrayList<String>();
        for(Entry e : it(ctx.connection.search(base, filter, attrs,config.getScope().scope, ctx.config.getTimeoutMilliseconds()))) {
            if(null != cc && null == cc.getEntry(e.getDN()))
                cc.putEntry(newEntryWrapper(e,clazz,ctx));
            res.add(e.getDN());
        }
        return res;
    }

    // Returns null for an unknown class name.
    protected static LDAPClassConfig getClassConfig(String className, Context ctx) {
        return ctx.classTable.get(className);
    }

    // Never returns null: a missing key gives a new empty list and a trace log line.
    protected static List<LDAPAttrConfig> listAttributeConfigs(String attr, String className, Context ctx) {
        List<LDAPAttrConfig> res = ctx.attrTable.get(className + (attr != null ? "." + normalizeLDAPAttributeName(attr, ctx) : ""));
        if(res == null) { log.trace("Did not find any attribute config for [attr:"+(null!=attr ? attr: "DN")+"] [class:"+className+"]");return new ArrayList<LDAPAttrConfig>();}
        return res;
    }

    // Keyed by DN only, since each cache serves one class, and a put replaces any entry with the
    // same DN. When prefetch is true the cache is expected to hold every entry of its class.
    protected static class ClassCache implements Cache<EntryWrapper> {
        private boolean prefetch = true;
        private HashMap<String,EntryWrapper> entries = new HashMap<String, EntryWrapper>();

        public ClassCache(boolean prefetch) {this.prefetch = prefetch;}

        public EntryWrapper getEntry(String dn) {return entries.get(dn);} // null if not found
        public void putEntry(EntryWrapper item) {entries.put(item.entry.getDN(), item);}
        public Iterator<EntryWrapper> entryIterator() {return entries.values().iterator();}
        public boolean isPrefetch() {return prefetch;}
    }

    static  <T> List<T> oneElementList(T t) {
        ArrayList<T> res = new ArrayList<T>();
        res.add(t);
        return res;
    }

    // Starts from the objectClass test, or (objectClass=*) when the class has none. It then wraps
    // it in turn with the time condition, the connector filter, the class filter and the extra
    // filter, each joined by AND; configured filters are inserted as written and must carry their
    // own parentheses. Class person, attributes createTimestamp and modifyTimestamp, and connector
    // filter (o=x) give
    // (&(o=x)(&(|(createTimestamp>=ts)(modifyTimestamp>=ts))(|(objectClass=person)))).
    protected String getFilter(LDAPClassConfig clazz, Date since, LDAPConnectorConfig config, String additionalFilter) {
        String filter = "";

        if(clazz.getClazz() != null)
            filter += "(objectClass="+clazz.getClazz()+")";

        if(filter.length() > 0)
            filter = "(|" + filter + ")";
        else
            filter = "(objectClass=*)";

        if(since != null) {
            StringBuilder timeFilter = new StringBuilder();
            String ts = toDateFilterValue(since);

            String createAttr = clazz.getCreateAttr();
            // A class-level attribute overrides the connector-wide one; with neither time
            // attribute set, the since date adds nothing to the filter.
            if(nullOrEmpty(createAttr)) createAttr = config.getCreateAttr();
            if(notNullAndNotEmpty(createAttr))
                timeFilter.append("("+createAttr+">="+ts+")");

            String modifAttr = clazz.getModifAttr();
            if(nullOrEmpty(modifAttr)) modifAttr = config.getModifAttr();
            if(notNullAndNotEmpty(modifAttr)) timeFilter.append("("+modifAttr+">="+ts+")");

            if(timeFilter.length() > 0)
                filter = "(&(|" +  timeFilter.toString()+ ")" + filter + ")";
        }

        if(notNullAndNotEmpty(config.getFilter()))
            filter = "(&" + config.getFilter() + filter + ")";

        if(notNullAndNotEmpty(clazz.getFilter()))
            filter = "(&" + clazz.getFilter() + filter + ")";

        if(notNullAndNotEmpty(additionalFilter))
            filter = "(&" + additionalFilter + filter + ")";


        log.debug("using LDAP filter: '"+filter+"'");
        return filter;
    }

    // Formats through this thread's formatter, in UTC with the configured pattern, for comparison
    // with creation and modification attributes.
    protected String toDateFilterValue(Date d) {
        return X208DATEFORMAT.get().format(d);
    }

    protected String escapeFilterValue(String value,boolean allowWildcard) {
    	// Backslash is replaced first so the escapes added next are not escaped again. With
    	// wildcards not allowed, a(b)* becomes a\28b\29\2a; with allowWildcard the asterisk stays.
    	value = value.replace("\\", "\\5C");
    	value = value.replace("(", "\\28");
    	value = value.replace(")", "\\29");
    	value = value.replace("\0", "\\00");
    	if(!allowWildcard)
    		value = value.replace("*", "\\2a");
    	return value;
    }

    public List<String> buildAttrList(LDAPClassConfig config) {
        return buildAttrList(oneElementList(config));
    }

    // Always includes objectClass. Names come only from classes with a non-empty objectClass, and
    // the set drops duplicates, so the order of the result is not defined.
    public List<String> buildAttrList(List<LDAPClassConfig> configs) {
        Set<String> attrs=new HashSet<String>();
        attrs.add("objectClass");
        for(LDAPClassConfig clazz : configs) {
            if(clazz.getClazz() != null && clazz.getClazz().length() > 0)
                for(LDAPAttrConfig attr : clazz.getAttrConfig()) {
                    if(attr.getName() != null)
                        attrs.add(attr.getName());
                }
        }
        return new ArrayList<String>(attrs);
    }

	public LDAPConnector(PushAPI papi,LDAPConnectorConfig config) throws Exception {
		super(papi,config);
		// Registers the default fetch processor under simplefetch in the static factoryMap, which
		// all instances share.
		factoryMap.put("simplefetch", FetchEntryProcessor.class);
		this.config = config;
		log.debug("ldapConnector(PushAPI papi, ldapConnectorConfig config) called");
	}

	public LDAPConnector(LDAPConnectorConfig config) throws Exception {
		super(config);
		factoryMap.put("simplefetch", FetchEntryProcessor.class);
		this.config = config;
		log.debug("ldapConnector(ConnectorConfig config) called");
	}

	/**
	 * Ensures consistent canonical form for LDAP attribute names
	 */
	protected String normalizeLDAPAttributeName(String attrName) {
		// Instance counterpart of the static normalizer, reading the connector config rather than
		// a Context's.
		return config.isIgnoreCase() ? attrName.toLowerCase() : attrName;
	}


	// The uri is not consulted: every document gets the same Everybody token.
	public MetaContainer getDocumentSecurityTokens(String uri) {
		MetaContainer container = new MetaContainer();
		SecurityToken[] tokens = { SECURITY_EVERYBODY };
		for (SecurityToken token : tokens)
			container.addMeta(new SecurityMeta(token.getToken()));
		return container;
	}

	// Answers CheckConnectivity by opening a main connection and searching the base for a
	// placeholder objectClass, reading at most one result; a search that completes counts as
	// success whatever it returns. Connection or search errors become an error message in the
	// answer, and other query types throw.
	public Object introspectorExecute (IntrospectionQuery query) throws Exception {
		log.debug("introspection: called with "+query.getClass().getName());
		if(query instanceof CheckConnectivity) {
			CheckConnectivity.Answer ret = new CheckConnectivity.Answer();
			ret.setOk(false);
			try {
				Connection conn = connectLDAP(config.getMainConnectionFactoryClass());
				try{
					Iterator<Entry> en = conn.search(config.getBaseSafe(), "(|(objectClass=dummyClass))", new ArrayList<String>(),config.scope.scope,config.getTimeoutMilliseconds());
					//a first result
					if(en.hasNext()) en.next();
					ret.setOk(true);
				} finally {
					conn.close();
				}
			} catch(LDAPException le) {
				log.debug("introspection: caught NamingException",le);
				ret.addError("could not connect to LDAP server: " +le.toString());
			}
			return ret;
		}
		throw new Exception("Unknown query type: "+query.getClass().getName());
	}

	// Any failure while building the connection is rewrapped as LDAPException, so introspection
	// reports it as a connectivity error.
	protected Connection connectLDAP(String type) throws LDAPException {
		try {
			ConnectionFactory cf = ConnectionFactory.getFactory(type);
			final Connection connection = cf.buildConnection(config);
			return connection;
		} catch ( Exception e ) {
			throw new LDAPException(e);
		}
	}

	// A missing or empty checkpoint gives 0, which scan treats as no previous scan; a non-numeric
	// one throws NumberFormatException.
	private static long getSerial(PushAPI papi) throws PushAPIException {
        String cp = papi.getCheckpoint();
        if (cp==null || cp.length()==0)
            return 0L;
        else
            return Long.parseLong(cp);
    }

    private static void setSerial(PushAPI papi, long serial) throws PushAPIException {
        papi.setCheckpoint(Long.toString(serial));
    }




    // Form encoding: spaces become + and characters such as : / = and , are percent-encoded. The
    // encoded id therefore never contains a slash or a raw colon, which fetch and the clean phase
    // depend on.
    protected String encodeURI(String dn) {
        try {
            return URLEncoder.encode(dn, "UTF-8");
        } catch ( UnsupportedEncodingException e ) {
            throw new RuntimeException(e);
        }
    }

    // Lets an iterator returned by the LDAP layer be used in a for-each loop.
    private static <T> Iterable<T> it(Iterator<T> t) {
        return new IterableIterator<T>(t);
    }



    // The uri is the encoded id, optionally followed by a slash and an encoded attachment name;
    // splitting on the slash works because encodeURI escapes slashes. The id is decoded as in the
    // clean phase, and the entry is read with a fresh Context and a cache that tracks nothing, its
    // links followed on the same main connection. A missing entry or attachment ends in
    // DocumentNotFoundException, and the connection is closed in every case.
    public Document fetch(String uri) throws Exception{

    	String[] tokens = uri.split(Pattern.quote("/"));
    	String dn = URLDecoder.decode(tokens[0],"UTF-8");
        String clazz = dn.substring(0,dn.indexOf(":"));
        dn = dn.substring(clazz.length()+1);
        dn = URLDecoder.decode(dn, "UTF-8");
        clazz = URLDecoder.decode(clazz, "UTF-8");

        String attachmentName=null;
        if ( tokens.length>1 ) {
        	attachmentName = URLDecoder.decode(tokens[1],"UTF-8");
        }

        log.info("Trying to fetch [dn:"+dn+"] [class:"+clazz+"]");

        Context ctx = new Context(config);
        ctx.setClassConfig(config.getClassConfig());
        ctx.cache =newCache(ctx,false);


        LDAPClassConfig classCfg = getClassConfig(clazz,ctx);
        Connection ldap=null;
        try {
	        ldap = connectLDAP(config.getMainConnectionFactoryClass());
	        ctx.connection = ldap;

	        EntryWrapper item = getEntry(dn, classCfg, ctx, ldap);

	        if ( item == null ) {
	        	log.warn("Fetch: Not found item [class:"+clazz+"] [dn:"+dn+"]");
	        	throw new DocumentNotFoundException();
	        }

		    DocumentEntryWrapper dew = new DocumentEntryWrapper(item);
	        FetchEntryProcessor fah = newFetchEntryProcessor(attachmentName, item.entry, ctx);
	        fah.setRootEntry(dew);
	        processEntry(dew, new HashMap<String, DocumentEntryWrapper>(), classCfg, fah, ctx);

        	byte[] bytes = fah.toByteArray();
        	if(bytes == null) throw new DocumentNotFoundException();
        	// The returned document keeps the requested uri and carries the bytes as its single
        	// part.
        	Document doc = new Document(uri,"");
		    doc.getPartContainer().addPart(new Part(bytes));
		    return doc;
        } finally {
        	if(ldap!=null) {
        		ldap.close();
        	}
        }
    }

    // The processor class name comes from config, defaulting to the simplefetch alias. The
    // resolved class must extend FetchEntryProcessor and have a no-argument constructor.
    protected FetchEntryProcessor newFetchEntryProcessor(String attachmentName, Entry entry, Context c) throws Exception{
    	String type = c.config.getFetchEntryProcessorClass();
    	if( nullOrEmpty(type) )
    		type = "simplefetch";
    	FetchEntryProcessor fetch = buildProcessor(type);
        fetch.init(attachmentName,entry, c);
        return fetch;
    }

    // Maps aliases or class names to processor classes; buildProcessor resolves names not yet
    // present with Class.forName and adds them.
    private static HashMap<String,Class<? extends EntryProcessor>> factoryMap =new HashMap<String, Class<? extends EntryProcessor>>();
    // Creates a new processor on each call. The casts are unchecked, so a class of the wrong type
    // only fails at the caller with ClassCastException.
    @SuppressWarnings("unchecked")
    public static <T extends EntryProcessor> T buildProcessor(String type) throws Exception {
    	Class<? extends T> cf = (Class<? extends T>) factoryMap.get(type);
    	if(null == cf) {
    		cf = (Class<? extends T>) Class.forName(type);
    		factoryMap.put(type,cf);
    	}

        EntryProcessor processor = cf.newInstance();
        return (T) processor;
    }

    // Processor for light scan step one: it builds plain wrappers and does nothing per entry, so
    // processEntry only expands links and fills the visited map.
    private static EntryProcessor<ProcessingEntryWrapper> noOpProcessor = new EntryProcessor<ProcessingEntryWrapper>() {
        public void processEntry(ProcessingEntryWrapper wEntry, LDAPClassConfig classCfg, Context ctx) {}
        public ProcessingEntryWrapper newProcessingEntryWrapper(EntryWrapper ew) {return new ProcessingEntryWrapper(ew);};
    };


    /**
	 * Base EntryProcessor and AttributeHandler implementation building document values from entry attributes
	 * and from tree-concatenated metas.
	 */
	public static abstract class AttributeHandlerEntryProcessor implements EntryProcessor<DocumentEntryWrapper>, AttributeHandler<DocumentEntryWrapper> {
		/**
		 * Set through init before processing; terminateProcess reads tree-concat settings through
		 * it.
		 */
		protected Context ctx;

		protected void init(Context c) {this.ctx = c;}

		/**
		 * Every entry processed for the current document, keyed by id; it becomes the graph
		 * browsed for concatenated metas.
		 */
		HashMap<String,DocumentEntryWrapper> entryMap=new HashMap<String, LDAPConnector.DocumentEntryWrapper>();
        DocumentEntryWrapper rootEntry;
        /**
         * Must be set before processing starts; without it the root is never recognized and
         * concatenated metas are never produced.
         */
        public void setRootEntry(DocumentEntryWrapper dew) {this.rootEntry = dew;}

		/**
		 * Because processEntry in LDAPConnector hands entries over in post-order, every reachable
		 * entry is already in entryMap when the root arrives. Attribute lookups and value reads
		 * use the ctx argument.
		 */
		public void processEntry(DocumentEntryWrapper dwEntry, LDAPClassConfig classCfg, Context ctx) {
            log.debug("Processing entry [dn:" + dwEntry.ew.getId() + "]");
            entryMap.put(dwEntry.ew.getId(), dwEntry);
            EntryWrapper wEntry = dwEntry.ew;

            //handling attributes
            for(Attribute attr : it(wEntry.entry.listAttributes())) {
            	attr = new AttributeWithRange(attr, wEntry.entry.getDN(), ctx.connection);
                List<LDAPAttrConfig> attrCfgs = listAttributeConfigs(attr.getID(),classCfg.getName(), ctx);
                if ( attrCfgs != null ) {
                    handleAttribute(attr, classCfg, attrCfgs,dwEntry);
                }
            }

            //handling dn
            {
                Attribute attr = createFakeAttributeForDN(wEntry.entry.getDN());
                List<LDAPAttrConfig> attrCfgs = listAttributeConfigs(attr.getID(),classCfg.getName(), ctx);
                if(attrCfgs != null) handleAttribute(attr, classCfg, attrCfgs,dwEntry);
            }

            if ( rootEntry == dwEntry) terminateProcess();
        }

        protected abstract void handleAttrValue(String metaName,String attrV, DocumentEntryWrapper item);

        /**
         * Browses the graph from the root and adds each concatenated value to the root entry
         * through handleAttrValue; iterating the map and its sets gives no fixed value order.
         */
        protected void terminateProcess() {
        	ConcatenateMetaGraphBrowsingContext bc = new ConcatenateMetaGraphBrowsingContext();
    	    bc.ctx = ctx;
    	    DocumentGraph t = new DocumentGraph(entryMap);
    	    browseGraph(t.getNode(rootEntry.ew.getId()), bc,new HashSet<DocumentGraph.NodeImpl>());
    	    for(String name : bc.metas.keySet()) {
    	        for(String value : bc.metas.get(name))
    	            handleAttrValue(name,value, rootEntry);
    	    }
        }

		public DocumentEntryWrapper newProcessingEntryWrapper(EntryWrapper ew) {return new DocumentEntryWrapper(ew);}

	}

	protected static class PapiDocumentBuilderEntryProcessor extends AttributeHandlerEntryProcessor{
		/**
		 * Receives the metas and binary parts of the document being built.
		 */
		Document doc;
		Context c;

    	protected Document getDocument() {return doc;}
		protected PapiDocumentBuilderEntryProcessor(Document d,Context c) {
			init(c);
			doc = d;
		}

		public DocumentEntryWrapper newProcessingEntryWrapper(EntryWrapper ew) {
			return new DocumentEntryWrapper(ew);
		}

		/**
		 * Each string value becomes, for every config with a meta name, a meta under that name,
		 * suffixed with # and the entry DN when metaNameSuffix is set (member#cn=a,o=x), or is
		 * queued for tree concatenation; Windows SID configs convert it first. For binary values,
		 * SID configs give a string handled the same way, and other configs add the bytes as a
		 * document part under the meta name. Other value types are ignored.
		 */
		public void handleAttribute(Attribute attr,LDAPClassConfig classCfg,List<LDAPAttrConfig> attrCfgs, DocumentEntryWrapper item) {
			try {
				for(Object attrV : it(attr.listValues())) {
						if(attrV instanceof String) {
							String meta = (String) attrV;
							for(LDAPAttrConfig attrCfg : attrCfgs) {
								if(notNullAndNotEmpty(attrCfg.getMetaName())) {
									if(attrCfg.isWindowsSID()) {
										meta = printBinarySid(meta);
									}
									if ( ! attrCfg.isTreeConcat()) {
										handleAttrValue(
											attrCfg.isMetaNameSuffix() ? attrCfg.getMetaName()+"#"+item.ew.getDn() : attrCfg.getMetaName(),
											meta,
											item);

										if ( log.isTraceEnabled() ) {
											log.trace("add meta [attribute name:" + attr.getID() + "] [value:" + meta+"] [meta name:"+attrCfg.getMetaName()+"]");
										}
									} else {
										item.addConcatenedMeta(attrCfg.getMetaName(), meta);
									}
								}
							}
						} else if(attrV instanceof byte[]) {
							byte[] value = (byte[]) attrV;
							for(LDAPAttrConfig attrCfg : attrCfgs) {
								if(notNullAndNotEmpty(attrCfg.getMetaName())) {
									if(attrCfg.isWindowsSID()) {
										String meta = printBinarySid(value);
										if ( ! attrCfg.isTreeConcat()) {
											handleAttrValue(
												attrCfg.isMetaNameSuffix() ? attrCfg.getMetaName()+"#"+item.ew.getDn() : attrCfg.getMetaName(),
												meta,
												item);
											if ( log.isTraceEnabled() ) {
												log.trace("add meta [attribute name:" + attr.getID() + "] [value:" + meta+"] [meta name:"+attrCfg.getMetaName()+"]");
											}
										} else {
											item.addConcatenedMeta(attrCfg.getMetaName(), meta);
										}
									} else {
									/**
									 * Binary part.
									 * Cannot be treeConcat
									 */
										doc.getPartContainer().addPart(attrCfg.getMetaName(),value);
										if(log.isTraceEnabled())
											log.trace("add part [attribute name:" + attr.getID() + "] [part name:" + attrCfg.getMetaName()+"]");
									}
								}
							}
						}
					}
			} catch ( LDAPException e1) {
				log.warn("An error occured while browsing values from attribute [name:" + attr.getID() + "] of entry [dn:" + item.ew.entry.getDN()+"]");
			}
		}

		@Override
		protected void handleAttrValue(String metaName, String attrV,DocumentEntryWrapper item) {
			doc.getMetaContainer().addMeta(metaName, attrV);
		}
    }

    static boolean nullOrEmpty(String s) {return s==null || s.length() == 0;}
    static boolean notNullAndNotEmpty(String s) {return !nullOrEmpty(s);}


    // Without an attachment name it renders all metas as an HTML table. With one it keeps the last
    // binary value of an attribute configured with that part name.
    public static class FetchEntryProcessor extends AttributeHandlerEntryProcessor{
    	protected String attachment;
    	/**
    	 * Only created when no attachment is requested. In attachment mode handleAttribute never
    	 * reaches handleAttrValue and no concatenated metas are gathered, so this stays unused.
    	 */
    	protected StringBuilder items;
    	protected byte[] attachmentBytes;
    	protected Entry entry;
    	/**
    	 * Called by newFetchEntryProcessor right after construction; the entry supplies the DN
    	 * heading of the HTML page.
    	 */
    	protected void init(String attachment, Entry e, Context c) {
    		init(c);
    		this.attachment = attachment;
    		if(nullOrEmpty(attachment)) items = new StringBuilder();
    		this.entry = e;
    	}

    	/**
    	 * With an attachment name, any binary value whose config meta name equals it and is not a
    	 * SID is kept, a later match overwriting an earlier one; since the root entry is processed
    	 * last, its value wins over those of linked entries. Without one, each configured value
    	 * becomes a table row or a tree-concat value, with SID configs converting any value type
    	 * and other configs keeping only strings.
    	 */
    	public void handleAttribute(Attribute attr,LDAPClassConfig classCfg,List<LDAPAttrConfig> attrCfgs, DocumentEntryWrapper item) {
    		try {
				for(Object attrV:it(attr.listValues())) {
					if(notNullAndNotEmpty(attachment)) {
	                	if(attrV instanceof byte[])
	                		for(LDAPAttrConfig attrCfg : attrCfgs)
	                			if(attachment.equals(attrCfg.getMetaName()) && !attrCfg.isWindowsSID())
	                				attachmentBytes = (byte[]) attrV;
					} else {
						for(LDAPAttrConfig attrCfg : attrCfgs) {
							if(notNullAndNotEmpty(attrCfg.getMetaName())) {
								String attrValue = null;
								if ( attrCfg.isWindowsSID() )
									attrValue = printBinarySid(attrV);
								else if(attrV instanceof String) {
									attrValue = (String) attrV;
								}
								if ( null != attrValue ) {
									if(!attrCfg.isTreeConcat()) {
										handleAttrValue(
											 attrCfg.isMetaNameSuffix() ? attrCfg.getMetaName()+"#"+item.ew.getDn() : attrCfg.getMetaName(),
											 attrValue,
											 item);
									} else {
										List<String> ls = item.concatenedMeta.get(attrCfg.getMetaName());
										if(null ==ls) {
											ls = new ArrayList<String>();
											item.concatenedMeta.put(attrCfg.getMetaName(), ls);
										}
										ls.add(attrValue);
									}
								}
							}
						}
					}
				}
			} catch ( LDAPException e1) {
				log.warn("An error occured while enumerating values from attribute [name:" + attr.getID() + "] of entry [dn:" + item.ew.entry.getDN()+"]");
			}
    	}
    	@Override
    	protected void handleAttrValue(String metaName, String attrV,DocumentEntryWrapper item) {
    		// One table row per value, labelled with the class of the entry it is added to and the
    		// meta name, both sides HTML-escaped.
    		items.append("<tr><td><span><b>").append(escapeHtml(item.ew.classConfig.getName())).append(".")
    			.append(escapeHtml(metaName)).append("</b></span></td><td><span>")
    			.append(attrV != null ? escapeHtml(attrV) : "")
    			.append("</span></td></tr>");
    	}

    	/**
    	 * Escapes the five HTML-significant characters; null gives an empty string.
    	 */
    	private static String escapeHtml(String s) {
    		if (s == null) return "";
    		StringBuilder sb = new StringBuilder(s.length());
    		for (int i = 0; i < s.length(); i++) {
    			char ch = s.charAt(i);
    			switch (ch) {
    				case '<': sb.append("&lt;"); break;
    				case '>': sb.append("&gt;"); break;
    				case '&': sb.append("&amp;"); break;
    				case '"': sb.append("&quot;"); break;
    				case '\'': sb.append("&#39;"); break;
    				default: sb.append(ch);
    			}
    		}
    		return sb.toString();
    	}

		/**
		 * HTML mode renders the escaped DN as heading and the collected rows as a UTF-8 page.
		 * Attachment mode returns the kept bytes, or null when nothing matched, which fetch
		 * reports as not found.
		 */
		byte[] toByteArray() {
        	if(nullOrEmpty(attachment)) {
        		String page = "<html><body><h3>" + escapeHtml(entry.getDN()) + "</h3><table cellspacing=\"2\" border=\"0\" cellpadding=\"5\">"+items.toString()+"</table></body></html>";
        		try {
					return page.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
        	}
        	return attachmentBytes;
		}
    }

    // Factory hook so subclasses can supply their own document builder.
    public PapiDocumentBuilderEntryProcessor newPapiDocumentBuilderEntryProcessor(Document d, Context ctx) {
		return new PapiDocumentBuilderEntryProcessor(d,ctx);
	}

    /**
     * Understands Windows Security identifiers, for instance S-1-5-32-553.
     */
    public static String printBinarySid(Object o){
    	// Strings are turned into bytes with the platform default charset. Any exception while
    	// decoding, such as a byte array too short for its sub-authority count, is logged and
    	// gives null, as does any other value type.
    	try {
			if(o instanceof String) {
				String s = (String)o;
				o=s.getBytes();
			}
			if(o instanceof byte[]) {
	    		byte[] bytes = (byte[]) o;
				return getSIDAsString(bytes);

	    	}
    	} catch (Exception e) {
    		log.debug("unrecognized sid attribute "+o,e);
    		return null;
    	}
    	log.debug("unrecognized sid attribute "+o);
    	return null;
    }
    // Reads byte 0 as the revision, byte 1 as the sub-authority count and bytes 2 to 7 as the
    // identifier authority, then four bytes per sub-authority from offset 8, least significant
    // first. Bytes 01 02 00 00 00 00 00 05 20 00 00 00 29 02 00 00 give S-1-5-32-553.
    public static String getSIDAsString(byte[] SID) {
        StringBuilder strSID = new StringBuilder("S-");    // SID always starts with 'S-'

        // get version
        strSID.append(SID[0] ).append('-');

        // get distribution
        StringBuilder tmpBuff = new StringBuilder();
        for(int t= 2; t<=7; t++) {
            String hexString = Integer.toHexString(SID[t] & 0xFF);
            tmpBuff.append(hexString);
        }
        // Each authority byte's unpadded hex digits are joined and read as a decimal number: bytes
        // 0,0,0,0,0,5 give 000005, hence 5.
        strSID.append(Long.parseLong(tmpBuff.toString()));

        // get count of sub-auths
        int count = SID[1];

        // get sub-auths
        for(int i=0; i<count; i++) {
            // 4 bytes for each sub-auth
            int currSubAuthOffset = i*4;

            tmpBuff.setLength(0);
            // Reverses the four bytes before reading them as hex: 29 02 00 00 gives 00000229,
            // which is 553.
            tmpBuff.append(String.format("%02X%02X%02X%02X",
                    (SID[11+currSubAuthOffset] & 0xFF),
                    (SID[10+currSubAuthOffset] & 0xFF),
                    (SID[9+currSubAuthOffset] & 0xFF),
                    (SID[8+currSubAuthOffset] & 0xFF)));

            strSID.append('-').append(Long.parseLong(tmpBuff.toString(), 16));
        }

        return  strSID.toString();
    }

    public interface AttributeHandler<T extends ProcessingEntryWrapper> {
    	public void handleAttribute(Attribute attr,LDAPClassConfig classCfg,List<LDAPAttrConfig> attrConfigs,T item);
    }

    // processEntry receives each entry once per document walk, in post-order with the root last;
    // newProcessingEntryWrapper creates the wrapper type the processor works on.
    public interface EntryProcessor<T extends ProcessingEntryWrapper> {
    	public void processEntry(T dwEntry,LDAPClassConfig classCfg,Context ctx);
    	public T newProcessingEntryWrapper(EntryWrapper ew);

    }

    public interface IEntry {
		LDAPClassConfig getClassConfig();
		String getDn();
		String getId();
    }

    // Consulted by the clean phase with the decoded class name and DN of each indexed document.
    protected interface EntryExistOracle {
    	boolean entryExist(String clazz, String dn);
    }
    // Keyed by DN within one class. When isPrefetch is true the cache holds every entry of the
    // class, so getEntry treats a miss as absence; entryIterator may return null for caches that
    // keep nothing.
    public interface Cache<T> {
		void putEntry(T item);
		T getEntry(String dn);
		boolean isPrefetch();
		Iterator<T> entryIterator();
	}
}
