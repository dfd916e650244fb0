package com.dalvaza.papi.framework.connectors.event;

import java.io.Serializable;
import java.util.Date;

/**
 * Fluent builder: B is the concrete builder type so chained calls keep it. Nothing is stored until
 * emit() is called; calling emit() again re-persists the same event with its existing contexts
 * kept.
 */
public interface EventBuilder<E extends Event, B extends EventBuilder<E, B>> {
	
	/**
	 * See method in {@link ErrorEvent}
	 */
	B withIdentifier(String identifier);
	
	/**
	 * See method in {@link ErrorEvent}
	 */
	B withCreationTimeStamp(Date timestamp);

	/**
	 * See method in {@link ErrorEvent}
	 */
	B withCode(String code);
	
	/**
	 * See method in {@link ErrorEvent}
	 */
	B withComponentName(String componentName);
	
	/**
	 * See method in {@link ErrorEvent}
	 */
	B withLabel(String label);

	/**
	 * Add details to current error, this particular object might be retrieved during the future scan where the error will be handled. If the object is not serializable, an exception will be raised. Note that the object should not be too big !
	 * 
	 * Internally, the serialization is first done with <i>Java</i> <i>serialization</i> mechanisms, if the serialization fail, it then try to serialize the object with <i>JAXB</i> (object needs to be annoted with {@link javax.xml.bind.annotation.XmlRootElement}).
	 * 
	 * @return object on which current error has been instantiated
	 */
	<CTX extends Serializable> B addContext(CTX object);
	
	/**
	 * Add all details to current error, these particular objects might be retrieved during the future scan where the error will be handled. If the object is not serializable, an exception will be raised. Note that the objects should neither be too big !
	 * 
	 * Internally, the serialization is first done with <i>Java</i> <i>serialization</i> mechanisms, if the serialization fail, it then try to serialize the object with <i>JAXB</i> (object needs to be annoted with {@link javax.xml.bind.annotation.XmlRootElement}).
	 * 
	 * @param contexts an iterable of objects
	 * @return object on which current error has been instantiated
	 */
	<CTX extends Serializable> B addContexts(Iterable<CTX> contexts);
	
	/**
	 * Persist the event in backend storage
	 * 
	 * @return the stored error
	 */
	E emit();

}
