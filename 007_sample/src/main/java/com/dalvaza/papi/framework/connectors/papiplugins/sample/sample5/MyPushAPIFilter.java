package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample5;

import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.mercury.plugin.CVComponentBuilder;
import com.dalvaza.mercury.plugin.CVPluginDescriptor.Plugin.Component;
import com.dalvaza.mercury.plugin.CVPluginManager;
import com.dalvaza.papi.framework.connectors.ConnectorConfigCheck;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This PushAPI filter adds file contents to the document's attachments.
 * <br>
 * The names of the files should be specified via the document's meta-data using config parameter
 * of <code>metas</code> (default value is "attach_url").<br>
 * Empty values are ignored.
 * <br>
 * The paths are resolved using the configuration of the
 * com.dalvaza.papi.connectors.filesystem.FilesystemConnector class, dynamically loaded via plugins.
 * <br>
 * Its configuration has two parameters:
 * <ul>
 *   <li><b>metas</b><br>
 *       The names of the metas that define the name of the file to be attached.
 *       Default value is <b>attach_url</b>
 *   </li>
 *   <li><b>master</b><br>
 *       If <code>true</code>, the part will become the master of the document, replacing existing parts.
 *       Default value is <code>false</code>
 *   </li>
 * </ul>
 *
 */
@CVComponentConfigClass(
		configClass=MyPushAPIFilterConfig.class,
		configCheckClass=ConnectorConfigCheck.class)
@CVComponentDescription("My PushAPI Filter Sample: File or URL Attach Part From a Meta")
public class MyPushAPIFilter extends PipedPushAPI implements CVComponent, PushAPIFilter, PushAPIFilter.Fetch {
	private static Logger logger=Logger.getLogger("com.dalvaza.papi.framework.connectors.papiplugins.sample.sample5");
	private final String []metas;
	private final boolean master;
	private final CVComponentConfig fsConfig; 


	public MyPushAPIFilter(PushAPI parent, MyPushAPIFilterConfig config) {
		super(parent);

		metas = config.getMetas();
		master = config.getMaster();

		logger.info("Using MyPushAPIFilter(" + parent.getClass().getName()+")");
		for (String m : metas)
			logger.debug("MyPushAPIFilter: with meta: " + m);

		// When this stays null, patchDocument forwards every document unchanged, so a missing
		// filesystem plugin disables attaching without failing construction.
		fsConfig=getFilesystemConnectorConfig();  // may return null!
		if (fsConfig!=null) {
			logger.info("successfully loaded "+fsConfig.getClass().getName()+" class using plugins!");
		} else {
			logger.warn("could not load filesystem class using plugins!");
		}
	}

	@Override
	public void addDocument(Document document) throws PushAPIException {
		logger.trace("Called addDocument");
		Document finalDocument = patchDocument(document);
		super.addDocument(finalDocument);
	}

	@Override
	public void addDocumentList(Document[] documents) throws PushAPIException {
		logger.debug("Called addDocumentList");
		// Documents are forwarded one by one in array order; the first exception stops the rest of
		// the list.
		for(Document document : documents) 
			addDocument(document);
	}


	// Patch a document by attaching files
	protected Document patchDocument(Document document) throws PushAPIException {
		logger.trace("Called addDocument");
		MetaContainer mc = document.getMetaContainer();
		// Without metas or without a filesystem config the document is returned as is.
		if (mc!=null && fsConfig!=null) {
			PartContainer container=new PartContainer();

			// add existing attachments (if required)
			if (!master) {
				PartContainer oldPartContainer = document.getPartContainer();
				if (oldPartContainer!=null) {
					for (Part part : oldPartContainer) {
						container.addPart(part);
					}
				}
			}

			// add file-based attachments
			for (Meta meta: mc) {
				// A meta is attached once per matching configured name, so a name listed twice
				// attaches the same file twice.
				for(String name: metas) {
					logger.trace("seen meta: " + meta.getName() + " = " + meta.getValue());
					if (meta.getName().equals(name) ) {
						String value = meta.getValue(); 
						if (value!=null && value.length()!=0) {  // empty values are skipped
							logger.debug("attaching file: " + value);
							try {
								// The filesystem connector is reached only by reflection because
								// it is loaded through plugins. The lookup uses the runtime class
								// of value (String), so the target must declare a String
								// parameter.
								Object file=invoke(fsConfig, "createFileFromRootPath", value);
								String filename=String.class.cast(invoke(file, "getAbsolutePath"));
								ContentStreamSafe contents=ContentStreamSafe.class.cast(invoke(file,"getContents"));
								Part part=new Part(contents);
								part.setFileName(filename);
								if (master)
									part.setAsMaster();
								container.addPart(part);
								logger.debug("atached file " + filename);
							} catch (Exception e) {
								logger.debug("error attaching file " + value, e);
								throw new PushAPIException(e);
							}
						}
					}
				}
			}
			// With no parts collected, the original document is forwarded. Example: master is true
			// but no meta matches, so the existing parts are kept rather than cleared.
			if (container.getList().size()!=0)
				return new Document(document.getUri(), document.getStamp(), container, document.getMetaContainer());
			
		}
		return document;
	}


	// build a default Filesystem Connector config via plugins
	// return null if it cannot be built
	protected static CVComponentConfig getFilesystemConnectorConfig() {
		try {
			// A null builder (no plugin component found) fails on buildConfig and lands in the
			// catch, so this method returns null.
			CVComponentBuilder builder = getBuilderOfFilesystemConnector();
			CVComponentConfig defaultConfig=builder.buildConfig(new String[] {  // minimal config is ok when using relative paths
					"FilesystemRootPaths.0.RootKey", "dummy"
			});
			return defaultConfig;
		} catch (Exception e) {
			logger.warn("could not instantiate Filesystem Connector config", e);
			return null;
		}
	}



	
	// look up the builder of the Filesystem Connector via plugins
	protected static synchronized CVComponentBuilder getBuilderOfFilesystemConnector() throws Exception {
		String filesystemConnectorClassName="com.dalvaza.papi.connectors.filesystem.FilesystemConnector";
		return getBuilderOf (filesystemConnectorClassName);
	}

	/**
	 * Returns null when no component is registered for className; with several, the first in the
	 * returned list wins.
	 */
	protected static CVComponentBuilder getBuilderOf(String className) throws Exception {
		CVPluginManager manager = CVPluginManager.getCurrentInstance();
		List<Component> components=manager.getAllComponents(className);
		logger.trace("got "+components.size()+" components for "+className);
		if (components.size()==0) {
			logger.warn("could not find the "+className+" component!");
			return null;
		}

		Component component=components.get(0);
		if (components.size()>=2) {
			logger.warn("multiple "+className+" components found, taking the first one");
		}

		CVComponentBuilder builder=component.getBuilder();
		return builder;
	}

	
	// a helper method to call []invoke(target, methodName, param[])
	// supports up to 2 parameters but can be extended in a more 'generic' way
	protected Object invoke(Object target, String methodName, Object... args) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Parameter types come from the runtime classes of args, so no argument may be null.
		// getMethod only finds public methods. More than two arguments give NoSuchMethodException.
		switch (args.length) {
		case 0: {
			Method method=target.getClass().getMethod(methodName);
			return method.invoke(target);
		}
		
		case 1: {
			Method method=target.getClass().getMethod(methodName, args[0].getClass()); // works only if signatures are direct classes, not parent classes nor interfaces
			return method.invoke(target, args[0]);
		} 
	
		case 2: {
			Method method=target.getClass().getMethod(methodName, args[0].getClass(), args[1].getClass()); // works only if signatures are direct classes, not parent classes nor interfaces
			return method.invoke(target, args[0], args[1]);
		}
		
		default:
			throw new NoSuchMethodException();
		}
	} 
}
