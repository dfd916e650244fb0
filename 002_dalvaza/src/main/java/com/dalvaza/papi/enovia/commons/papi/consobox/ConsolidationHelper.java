package com.dalvaza.papi.enovia.commons.papi.consobox;

import com.dalvaza.cloudview.mami.client.MAMIClient;
import com.dalvaza.cloudview.mami.client.MAMIClientFactory;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.mercury.mami.connect.v10.Connector;
import com.dalvaza.papi.helper.PushAPI;
import com.google.common.collect.Lists;

import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.Role;
import exa.bee.deploy.v10.RoleAttribute;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Helper class for consolidation 
 * It manages SDC version and ConsoBox consolidation
 *
 */
public final class ConsolidationHelper {
	
	private static final Logger logger = Logger.getLogger(ConsolidationHelper.class);
	
	public static final String SUCCESSORS_ADDITION_META = "SDC:SUCCESSORS";
	public static final String SUCCESSORS_DELETION_META = "SDC:DELETED-SUCCESSORS";
	public static final String CLEAR_SUCCESSORS_META = "SDC:CLEAR-SUCCESSORS";
	public static final String PREDECESSORS_ADDITION_META = "SDC:PREDECESSORS";
	public static final String PREDECESSORS_DELETION_META = "SDC:DELETED-PREDECESSORS";
	public static final String CLEAR_PREDECESSORS_META = "SDC:CLEAR-PREDECESSORS";
	public static final String DOCUMENT_TYPE = "SDC:TYPE";
	
	/**
	 * Tries each class in list order and returns the first one that constructs. The last failure
	 * becomes the cause only when every class fails, and an empty list fails with no cause.
	 */
	private static ConsolidationHelperProxy initializeProxyClass(final List<Class<? extends ConsolidationHelperProxy>> classList) {
		Throwable thrown = null;
		ConsolidationHelperProxy proxy = null;
		for (final Class<? extends ConsolidationHelperProxy> clazz : classList) {
			try {
				proxy = clazz.newInstance();
				break;
			} catch (final Throwable th) {
				// Keep the failure and try the next class
				thrown = th;
			}
		}
		if (proxy == null) {
			throw thrown != null ? new IllegalStateException("Cannot initialize helper class", thrown) : //
					new IllegalStateException("Cannot initialize helper class");
		}
		if(logger.isDebugEnabled()){
			logger.debug("Returning consolidation proxy of type '" + proxy.getClass().getSimpleName() + "'");
		}
		return proxy;
	}

	public static ConsolidationHelperProxy newProxy() {
		final List<Class<? extends ConsolidationHelperProxy>> classes = Lists.newArrayListWithCapacity(3);
		// List order is preference order: the two SDC proxies come first and ConsoBox is the
		// fallback.
		classes.add(SDCProxyHelper2014.class);
		classes.add(SDCProxyHelper2011.class);
		classes.add(ConsoBoxProxyHelper.class);
		return initializeProxyClass(classes);
	}
	
	/**
	 * Get the Mercury API client that can be used to communicate with the MaMI
	 * @return the client
	 */
	public static MAMIClient getMamiClient() {
		// Retrieve gateway host port: preferably NGGATEWAYHOSTPORT, or else NGHOSTAGENTPORT + 2
		String gatewayHostPort = System.getenv("NGGATEWAYHOSTPORT");
		if (gatewayHostPort == null) {
			final String hostAgentPort = System.getenv("NGHOSTAGENTPORT");
			if (hostAgentPort != null) {
				// For example, NGHOSTAGENTPORT=10000 gives localhost:10002. A non-numeric value
				// throws NumberFormatException.
				gatewayHostPort = "localhost:" + (Integer.parseInt(hostAgentPort) + 2);
			}
		}
		// This is reached only when both environment variables are unset, although the message
		// names only the first.
		if (gatewayHostPort == null) {
			throw new IllegalStateException("Can not deduce gateway url: environment variable NGGATEWAYHOSTPORT undefined.");
		} else {
			return MAMIClientFactory.build("http://" + gatewayHostPort + '/');
		}
	}
	
	/**
	 * Get the name of the consolidation configuration applied to the PushAPI server that the specified PushAPI pipe flows to.
	 * @param pushApi - PushAPI pipe
	 * @return the consolidation configuration name, or null if none could be found 
	 */
	public static String getConsoboxConfigName(final PushAPI pushApi) {
		// Get the address of the deployed PushAPI to which the connector pushes documents
		final MAMIClient mamiClient = getMamiClient();
		// The connector is matched by exact name and the first match wins. If no applied connector
		// has that name, the result is null.
		String pushApiServer = null;
		for (final Connector c : (List<Connector>) (List) mamiClient.getCVConfigHelper().getAppliedConnectorList().getConnector()) {
			if (c.name.equals(pushApi.getConnectorName())) {
				pushApiServer = c.getPushAPIServer();
				break;
			}
		}
		if (pushApiServer == null) {
			return null;
		}
		
		// Iterate through deployed Consolidation roles to find the one whose PushAPI server equals the expected one
		for (final Host host : (List<Host>) (List) mamiClient.getCVConfigHelper().getAppliedDeploymentConfig().getHost()) {
			for (final Role role : (List<Role>) (List) host.getRole()) {
				// Only Consolidation roles are checked, and the first one whose instance attribute
				// equals the connector's PushAPI server supplies the config name.
				if (role.getName().equals("Consolidation")) {
					final Map<String, RoleAttribute> roleAttributeMap = (Map<String, RoleAttribute>) (Map) role.getRoleAttributeAsMap();
					if (roleAttributeMap.get("instance").getValue().equals(pushApiServer)) {
						return roleAttributeMap.get("consolidationConfig").getValue();
					}
				}
			}
		}
		return null;
	}
	
}
