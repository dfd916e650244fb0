package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample1;

import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.mercury.component.config.CVComponentLoggerHolder;
import com.dalvaza.papi.framework.connectors.ConnectorConfigCheck;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import org.apache.log4j.Logger;

/**
 * Simple sample showing how to add metadata to pushed documents using
 * a source pipeline component. 
 */
@CVComponentConfigClass(
  configClass = MyPushAPIFilterConfig.class,
  configCheckClass = ConnectorConfigCheck.class
)
@CVComponentDescription("My PushAPI Filter Sample: Add Meta")
public class MyPushAPIFilter
    extends PipedPushAPI
    implements CVComponent, PushAPIFilter, CVComponentLoggerHolder, PushAPIFilter.Fetch {

  /** Logger. */
  private static Logger logger = Logger.getLogger("com.dalvaza.papi.framework.connectors.papiplugins.sample.sample1");

  /** Meta data to be injected in pushed documents. */
  private final MyPushAPIFilterConfig.MetaData[] metas;

  /**
   * Create a PushAPI Filter instance.
   * @param parent Parent PushAPI
   * @param config Configuration
   */
  public MyPushAPIFilter(PushAPI parent, MyPushAPIFilterConfig config) {
    super(parent);
    // The array is the config's own, not a copy. It must not be null, since it is looped over here
    // and again for every pushed document.
    this.metas = config.getMetaData();
    logger.info("Using MyPushAPIFilter(" + parent.getClass().getName() + ")");
    for (MyPushAPIFilterConfig.MetaData m : this.metas) {
      logger.debug("MyPushAPIFilter: with meta: " + m.getKey() + "=" + m.getValue());
    }
  }

  /**
   * The final patch of the document.
   * @param document the input document 
   */
  private void patchDocument(Document document) {
    // Metas are written into the document's own container, so the caller's document is changed
    // before it is forwarded.
    MetaContainer container = document.getMetaContainer();
    logger.debug("MyPushAPIFilter: patching document " + document.getUri());
    for (MyPushAPIFilterConfig.MetaData m : this.metas) {
      logger.trace("MyPushAPIFilter: patching document " + document.getUri() + ": " + m.getKey() + "=" + m.getValue());
      // Deleting first makes the configured value replace any existing values under that key. When
      // the flag is false, the value is added and existing values are left in place.
      if (m.getDeleteExistingMeta()) {
        container.deleteMeta(m.getKey());
      }
      container.addMeta(m.getKey(), m.getValue());
    }
  }

  /**
   * addDocument(Document) filter
   * @param document the document 
   */
  @Override
  public void addDocument(Document document) throws PushAPIException {
    logger.debug("Called addDocument");
    // A null document is still forwarded to the parent, unpatched.
    if (document != null) {
      patchDocument(document);
    }
    super.addDocument(document);
  }

  /**
   * addDocumentList(Document[]) filter
   * @param documents array of input documents 
   */
  @Override
  public void addDocumentList(Document[] documents) throws PushAPIException {
    logger.debug("Called addDocumentList");
    // A null array is forwarded as is. Each element of a non-null array must be non-null, because
    // patchDocument dereferences it.
    if (documents != null) {
      for (Document document : documents) {
        patchDocument(document);
      }
    }
    super.addDocumentList(documents);
  }

}
