/*
 * Pipe filter that edits each document in place before passing the whole batch unchanged in order
 * to the next PushAPI. A document gets "opfamily" set to "enoviav6" when one of its "op:vplm:type"
 * metas equals "VPLMtyp/PLMProductDS". A document with no security meta gets a "Everybody"
 * security meta. Single-document calls are wrapped into a one-element batch, so both entry points
 * share one path.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

@PropertyLabel("VPMV6FamilySetter")
@CVComponentConfigClass(configClass = VPMV6FamilySetterConfig.class)
@CVComponentDescription("VPMV6FamilySetter")
public class VPMV6FamilySetter extends PipedPushAPI implements CVComponent, PushAPIFilter {
	
	public VPMV6FamilySetter(final PushAPI next, final VPMV6FamilySetterConfig config) {
		super(next);
	}
	
	@Override
	public void addDocument(final Document document) throws PushAPIException {
		// Routes through the batch method, so the rewriting is written only once.
		addDocumentList(new Document[]{document});
	}

	@Override
	public void addDocumentList(final Document[] documents) throws PushAPIException {
		final List<Document> tmpDocs = Lists.newArrayList();
		for(final Document doc : documents){
			// The raw cast reinterprets the returned collection as Meta values without copying it.
			final Collection<Meta> values = (Collection<Meta>) (Collection) doc.getMetaContainer().getMetaValues("op:vplm:type");
			for(final Meta meta : values){
				if("VPLMtyp/PLMProductDS".equals(meta.getValue())){
					// Deleting first leaves exactly one "opfamily" value, even when several type
					// metas match and this runs more than once.
					doc.getMetaContainer().deleteMeta("opfamily");
					doc.getMetaContainer().addMeta("opfamily", "enoviav6");
				}
			}
			// The empty-valued SecurityMeta is built only to obtain the security meta's name for
			// the lookup.
			if (doc.getMetaContainer().getMetaValues(new SecurityMeta("").getName()).isEmpty()) {
				doc.addMeta(new SecurityMeta("Everybody"));
			}
			tmpDocs.add(doc);
		}
		// Every input document is forwarded, edited or not, so the batch size never changes.
		super.addDocumentList(Iterables.toArray(tmpDocs, Document.class));
	}
	

}
