package com.dalvaza.papi.enovia.commons.papi;

import static com.dalvaza.papi.enovia.commons.papi.consobox.ConsolidationHelper.PREDECESSORS_ADDITION_META;
import static com.dalvaza.papi.enovia.commons.papi.consobox.ConsolidationHelper.SUCCESSORS_ADDITION_META;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@PropertyLabel("VPMV6Filter")
@CVComponentConfigClass(configClass = VPMV6FilterConfig.class)
@CVComponentDescription("VPMV6Filter")
public class VPMV6Filter extends PipedPushAPI implements CVComponent, PushAPIFilter {
	
	private final Collection<String> uris2keep = Sets.newHashSet();

	public VPMV6Filter(final PushAPI next, final VPMV6FilterConfig config) {
		super(next);
		for(final String uri : config.getUris2Keep()){
			uris2keep.add(uri);
		}
	}
	
	@Override
	public void addDocument(final Document document) throws PushAPIException {
		addDocumentList(new Document[]{document});
	}

	@Override
	public void addDocumentList(final Document[] documents) throws PushAPIException {
		final List<Document> documentsToSend = Lists.newArrayList();
		for(final Document doc:documents){
			if(CollectionUtils.isEmpty(uris2keep) || uris2keep.contains(doc.getUri())){
				documentsToSend.add(doc);
			}else{
				// Relations are encoded as "from<BEL>name<BEL>to"
				if(doc.getDirectiveContainer().getValues(SUCCESSORS_ADDITION_META) != null){
					for(final String succRel : (List<String>) (List) doc.getDirectiveContainer().getValues(SUCCESSORS_ADDITION_META)) {
						final String[] arrayRel = StringUtils.split(succRel,'\u0007');
						if(arrayRel.length==3 && (uris2keep.contains(arrayRel[0]) || uris2keep.contains(arrayRel[2]))){
							documentsToSend.add(doc);
						}
					}
				}
				if(doc.getDirectiveContainer().getValues(PREDECESSORS_ADDITION_META) != null){
					for(final String preRel : (List<String>) (List) doc.getDirectiveContainer().getValues(PREDECESSORS_ADDITION_META)) {
						final String[] arrayRel = StringUtils.split(preRel,'\u0007');
						if(arrayRel.length==3 && (uris2keep.contains(arrayRel[0]) || uris2keep.contains(arrayRel[2]))){
							documentsToSend.add(doc);
						}
					}
				}
			}
		}
		if(CollectionUtils.isNotEmpty(documentsToSend)){
			super.addDocumentList(Iterables.toArray(documentsToSend, Document.class));
		}
	}

}
