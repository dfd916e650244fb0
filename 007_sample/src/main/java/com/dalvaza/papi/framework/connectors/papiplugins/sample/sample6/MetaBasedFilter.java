/*
 * Forwards each incoming document to the parent, dropped or stripped according to the configured
 * meta filters. The metas of a document are walked in order, and for each meta the filters are
 * tried in order; the first filter whose action is not NOOP decides for the whole document, and no
 * later meta is examined. NOOP forwards the document unchanged and DISCARD_DOCUMENT forwards
 * nothing. The other two actions forward a rebuilt document with an empty meta or part container.
 */
package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample6;

import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.framework.connectors.papiplugins.sample.sample6.MetaBasedFilterConfig.Filter;
import com.dalvaza.papi.framework.connectors.papiplugins.sample.sample6.MetaBasedFilterConfig.Filter.Action;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import org.apache.log4j.Logger;

/**
 * This PushAPI filter removes attachements, meta-data or the whole document based on a regular expression.
 *
 */
@CVComponentConfigClass(
		configClass = MetaBasedFilterConfig.class,
		configCheckClass = MetaBasedFilterConfig.Checker.class)
@CVComponentDescription("PushAPI Filter Config Sample: Filter Documents Per Meta")
public class MetaBasedFilter extends PipedPushAPI implements CVComponent, PushAPIFilter, PushAPIFilter.Fetch {
	private static Logger logger=Logger.getLogger("com.dalvaza.papi.framework.connectors.papiplugins.sample.sample6");
	/**
	 * Taken from the config once at construction, so later config changes do not reach this
	 * instance.
	 */
	private final MetaBasedFilterConfig.Filter []filters;

	public MetaBasedFilter(PushAPI parent, MetaBasedFilterConfig config) {
		super(parent);

		filters = config.getMetas();

		logger.info("Using MyPushAPIFilter(" + parent.getClass().getName()+")");
		for (Filter m : filters)
			logger.debug("MetaBasedFilter: with meta: " + m);
	}

	@Override
	public void addDocument(Document document) throws PushAPIException {
		// A null document is skipped silently and nothing is forwarded for it.
		if (document!=null) {
			logger.trace("Called addDocument " + document.getUri());
			Action action=Action.NOOP;
			
			MetaContainer mc = document.getMetaContainer();
			if (mc!=null && filters!=null) {
				// The label lets a decision leave both loops at once; with metas A, B and filters
				// F1, F2, if F2 matches A, then B is never tested.
				metaLoop:
				for (Meta meta: mc.getList()) {
					for (Filter f : filters) {
						Action a=f.matchAction(meta);
						// matchAction also answers NOOP when a filter does not match, so a miss
						// and a filter configured as NOOP both fall through to the next filter.
						if (!a.equals(Action.NOOP)) {
							action=a;
							break metaLoop;
						}
					}
				}
			}
			
			logger.trace("addDocument "+ document.getUri()+": " + action);

			// Action stays NOOP when there are no metas or no filters, so such documents pass
			// unchanged.
			if (action.equals(Action.NOOP)) {
				// transmit unmodified document
				super.addDocument(document);
				
			} else if (action.equals(Action.DISCARD_DOCUMENT)) {
				// do not transmit document
				logger.debug("discarding document for "+document.getUri());

			} else {
				// transmit a modified document
				PartContainer parts = document.getPartContainer();
				MetaContainer metas = document.getMetaContainer();
				
				// Only one container is replaced; the other is reused from the incoming document.
				switch(action) {
				case DISCARD_METAS:
					logger.debug("removing metas for " + document.getUri());
					metas=new MetaContainer();
					break;
				case DISCARD_ATTACHMENTS:
					logger.debug("removing attachments for " + document.getUri());
					parts=new PartContainer();
					break;
				default:break;
				}
				
				// URI and stamp are copied, so the parent receives the same document identity with
				// reduced content.
				Document finalDocument= new Document(document.getUri(), document.getStamp(), parts, metas);
				super.addDocument(finalDocument);
			}
		}
	}

	@Override
	public void addDocumentList(Document[] documents) throws PushAPIException {
		logger.debug("Called addDocumentList");
		// Each element goes through addDocument one by one; an exception from one document stops
		// the documents after it.
		for(Document document : documents) 
			addDocument(document);
	}
}
