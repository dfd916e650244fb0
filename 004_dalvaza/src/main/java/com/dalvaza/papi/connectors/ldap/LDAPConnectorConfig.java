/*
 * Holds the settings for an LDAP connector as a bean of paired getters and setters whose
 * annotations carry labels, descriptions and mandatory flags, and it extends ConnectorConfig.
 * Three nested classes wrap an int code for the protocol version, the encryption mode and the
 * search scope. Each converts between that code and a lowercase name through toString and valueOf.
 * Read-only derived getters turn raw fields into ready values: a base that is never null, a
 * timeout in milliseconds with -1 for none, and class configs filtered by class name. The static
 * getMethods lists the property names, with the parent class's names appended last.
 */
package com.dalvaza.papi.connectors.ldap;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.IsHidden;
import com.dalvaza.config.bean.IsHiddenUI;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.MillisecondsValue;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigSamplify;
import com.dalvaza.mercury.security.RSAConfigKey;
import com.dalvaza.papi.connectors.ldap.config.LDAPClassConfig;
import com.dalvaza.papi.connectors.ldap.config.TreeConcatConfig;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;

import java.util.ArrayList;
import java.util.List;

@PropertyLabel(value="LDAP")
public class LDAPConnectorConfig extends ConnectorConfig implements CVComponentConfigSamplify{

	/**
	 * Code 0 is ldapv2 and code 1 is ldapv3, and the no-argument constructor picks 1. The int
	 * constructor accepts any value, but toString throws for any other code, so a bad code only
	 * fails once the object is converted back to text.
	 */
	@BeeKeyValueType("enum:ldapv2,ldapv3")
	public static class AuthenticationProtocol {
		public int protocol;
		public AuthenticationProtocol() { this(1); }
		public AuthenticationProtocol(int protocol) { this.protocol=protocol; }
		public String toString() {
			switch(protocol) {
			case 0: return "ldapv2";
			case 1: return "ldapv3";
			default: throw new IllegalArgumentException("invalid authentication protocol: "+protocol);
			}
		}
		/**
		 * Matching ignores case, so valueOf("LDAPv2") yields code 0, and toString then gives
		 * "ldapv2". Any unknown name throws IllegalArgumentException, and a null argument throws
		 * NullPointerException from the equalsIgnoreCase call.
		 */
		protected static int getProtocolId(String protocol) throws IllegalArgumentException {
			if (protocol.equalsIgnoreCase("ldapv2"))
				return 0;
			else if (protocol.equalsIgnoreCase("ldapv3"))
				return 1;
			else
				throw new IllegalArgumentException("invalid authentication protocol: "+protocol);
		}
		public static AuthenticationProtocol valueOf(String protocol) throws IllegalArgumentException {
			return new AuthenticationProtocol(getProtocolId(protocol));
		}
	}
	
	/**
	 * Codes are 0 for none, 1 for ssl and 2 for starttls, with none as the default. Parsing and
	 * printing follow the same case-insensitive, throw-on-unknown rules as AuthenticationProtocol.
	 */
	@BeeKeyValueType("enum:none,ssl,starttls")
	public static class EncryptionProtocol {
		public int encryption;
		public EncryptionProtocol() { this(0); }
		public EncryptionProtocol(int encryption) { this.encryption=encryption; }
		public String toString() {
			switch(encryption) {
			case 0: return "none";
			case 1: return "ssl";
			case 2: return "starttls";
			default: throw new IllegalArgumentException("invalid authentication protocol: "+encryption);
			}
		}
		protected static int getProtocolId(String encryption) throws IllegalArgumentException {
			if (encryption.equalsIgnoreCase("none"))
				return 0;
			else if (encryption.equalsIgnoreCase("ssl"))
				return 1;
			else if (encryption.equalsIgnoreCase("starttls"))
				return 2;
			else
				throw new IllegalArgumentException("invalid authentication protocol: "+encryption);
		}
		public static EncryptionProtocol valueOf(String encryption) throws IllegalArgumentException {
			return new EncryptionProtocol(getProtocolId(encryption));
		}
	}
	
	/**
	 * Codes are 0 for base, 1 for one and 2 for subtree. Both the no-argument constructor and the
	 * field default below choose subtree.
	 */
	@BeeKeyValueType("enum:base,one,subtree")
	public static class ScopeLevel {
		public int scope;
		public ScopeLevel() { this(2); }
		public ScopeLevel(int encryption) { this.scope=encryption; }
		public String toString() {
			switch(scope) {
			case 0: return "base";
			case 1: return "one";
			case 2: return "subtree";
			default: throw new IllegalArgumentException("invalid scope level: "+scope);
			}
		}
		protected static int getProtocolId(String scope) throws IllegalArgumentException {
			if (scope.equalsIgnoreCase("base"))
				return 0;
			else if (scope.equalsIgnoreCase("one"))
				return 1;
			else if (scope.equalsIgnoreCase("subtree"))
				return 2;
			else
				throw new IllegalArgumentException("invalid scope level: "+scope);
		}
		
		public static ScopeLevel valueOf(String encryption) throws IllegalArgumentException {
			return new ScopeLevel(getProtocolId(encryption));
		}
	}


	/**
	 * Defaults until a setter runs: no host, port 389, method "simple", ldapv3, subtree scope, no
	 * encryption, no timeout and case-sensitive attribute names.
	 */
	protected String host=null;
	protected short port=389;
	protected String username=null;
	protected String password=null;
	protected String method="simple";
	protected AuthenticationProtocol protocol=new AuthenticationProtocol(1);
	protected String base=null;
	protected ScopeLevel scope=new ScopeLevel(2);
	protected EncryptionProtocol encryption=new EncryptionProtocol(0);
	protected MillisecondsValue timeout=null;
	protected boolean ignoreCase=false;
	protected String createAttr=null;
	protected String modifAttr=null;
	/**
	 * Has no initializer, so it stays null until setFilter is called.
	 */
	protected String filter;
	
	
	public String getHost() {
		return host;
	}
	@IsMandatory(false)
	@PropertyLabel(value="Host")
	@PropertyDescription("Specifies the name of the host that runs the LDAP server.")
	public void setHost(String host) {
		this.host = host;
	}
	public short getPort() {
		return port;
	}
	@IsMandatory(true)
	@PropertyLabel(value="Port")
	@PropertyDescription("Specifies the port on which the LDAP service is accessible. ")
	@BeeKeyValueType("numeric")
	public void setPort(short port) {
		this.port = port;
	}
	public String getUsername() {
		return username;
	}
	@IsMandatory(false)
	@PropertyLabel(value="Username")
	@PropertyDescription("Specifies the user name used to access the LDAP service.")
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * Returns the stored value after passing it through RSAConfigKey.decryptIfEncryptedOnly rather
	 * than returning the field itself, while setPassword stores its argument as given. What comes
	 * back can therefore differ from what was set.
	 */
	public String getPassword() {
		return RSAConfigKey.decryptIfEncryptedOnly(password);
	}
	@IsMandatory(false)
	@PropertyLabel(value="Password")
	@PropertyDescription("Specifies the password used to access the LDAP service.")
	@BeeKeyValueType("encrypted")
	public void setPassword(String password) {
		this.password = password;
	}
	public String getMethod() {
		return method;
	}
	@IsMandatory(false)
	@PropertyLabel(value="Authentication method")
	@PropertyDescription("Specifies the LDAP authentication method to use.")
	public void setMethod(String method) {
		this.method = method;
	}
	public AuthenticationProtocol getProtocol() {
		return protocol;
	}
	@IsMandatory(false)
	@PropertyLabel(value="LDAP protocol")
	@PropertyDescription("Specifies the LDAP protocol to use.")
	public void setProtocol(AuthenticationProtocol protocol) {
		this.protocol = protocol;
	}
	public String getBase() {
		return base;
	}
	
	/**
	 * Derived from base, with null mapped to an empty string so callers can concatenate or compare
	 * without a null check. It has no matching setter.
	 */
	@IsHidden(true)
	public String getBaseSafe() {
		return base==null?"":base;
	}
	
	@IsMandatory(false)
	@PropertyLabel(value="Base")
	@PropertyDescription("Specifies the Distinguished Name (DN) of the entry point where the search must be started.")
	public void setBase(String base) {
		this.base = base;
	}
	public ScopeLevel getScope() {
		return scope;
	}
	@IsMandatory(false)
	@PropertyLabel(value="Scope of the search")
	@PropertyDescription("Specifies the Search scope.")
	public void setScope(ScopeLevel scope) {
		this.scope = scope;
	}
	public EncryptionProtocol getEncryption() {
		return encryption;
	}
	@IsMandatory(false)
	@PropertyLabel(value="Encryption mode")
	@PropertyDescription("Specifies the encryption mode to use.")
	public void setEncryption(EncryptionProtocol encryption) {
		this.encryption = encryption;
	}
	public MillisecondsValue getTimeout() {
		return timeout;
	}

	/**
	 * Unwraps the MillisecondsValue through intValue, or returns -1 when no timeout was set. That
	 * matches the "no timeout" value named in the timeout description.
	 */
	@IsHidden(true)
	public int getTimeoutMilliseconds() {
		if(this.timeout != null)
		  return timeout.intValue();
		return -1;
	}

	@IsMandatory(false)
	@PropertyLabel(value="Timeout (ms)")
	@PropertyDescription("Specifies the timeout for the connection in milliseconds. If this value is -1, there is no timeout.")
	public void setTimeout(MillisecondsValue timeout) {
		this.timeout = timeout;
	}
	public boolean isIgnoreCase() {
		return ignoreCase;
	}
	@IsMandatory(false)
	@PropertyLabel(value="Ignore case")
	@PropertyDescription("Indicates whether matching LDAP attribute names should be case insensitive.")
	public void setIgnoreCase(BooleanChecked ignoreCase) {
		// Only the primitive value is kept, so isIgnoreCase returns a plain boolean. A null
		// argument throws NullPointerException here.
		this.ignoreCase = ignoreCase.booleanValue();
	}
	public String getCreateAttr() {
		return createAttr;
	}
	@IsMandatory(false)
	@PropertyLabel(value="Creation timestamp name")
	@PropertyDescription("Specifies the name of the attribute in which to find the creation timestamp.")
	public void setCreateAttr(String createAttr) {
		this.createAttr = createAttr;
	}
	public String getModifAttr() {
		return modifAttr;
	}
	@IsMandatory(false)
	@PropertyLabel(value="Modification timestamp name")
	@PropertyDescription("Specifies the name of the attribute in which to find the modification timestamp. ")
	public void setModifAttr(String modifAttr) {
		this.modifAttr = modifAttr;
	}
	
	/**
	 * Per-class settings. This stays null until setClassConfig runs, and getClasses handles that
	 * case by returning an empty array.
	 */
	protected LDAPClassConfig[] classConfig;
	
	public String getFilter() {
		return filter;
	}
	
	@IsMandatory(false)
	@PropertyLabel("LDAP filter")
	@PropertyDescription("Specifies an optional LDAP query filter script. It can be defined at class level. ")
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public LDAPClassConfig[] getClassConfig() {
		return(classConfig);
	}
	
	@IsMandatory(false)
	@PropertyLabel("Class config")
	@PropertyDescription("Class config")
	public void setClassConfig(LDAPClassConfig[] classConfig) {
		this.classConfig = classConfig;
	}
	
	/**
	 * Backs the TreeConcatConfig property. The field name differs from the getter and setter
	 * names, and getMethods lists the accessor name.
	 */
	protected TreeConcatConfig[] catConcatConfig;
	
	public TreeConcatConfig[] getTreeConcatConfig() {
		return(catConcatConfig);
	}
	
	@IsMandatory(false)
	@PropertyLabel("Tree Concatenation Config")
	@PropertyDescription("Allows you to configure some parameters of the TreeConcat enabled AttrConfig. ")
	public void setTreeConcatConfig(TreeConcatConfig[] catConfig) {
		this.catConcatConfig = catConfig;
	}
	
	/**
	 * Keeps the entries whose getClazz equals clazz and, when indexed is true, only those whose
	 * isIndex is also true. Example: for the entries (person, indexed), (person, not indexed) and
	 * (group, indexed), getClasses("person", true) returns one entry and getClasses("person",
	 * false) returns two. A new array is always returned, empty when nothing matches.
	 */
	@IsHidden(value=true)
	public LDAPClassConfig[] getClasses(String clazz, boolean indexed) {
		List<LDAPClassConfig> result = new ArrayList<LDAPClassConfig>();
		if(getClassConfig() == null)
			return(result.toArray(new LDAPClassConfig[0]));
		for(LDAPClassConfig ldapClazz : getClassConfig()) {
			if(ldapClazz.getClazz().equals(clazz) && ( !indexed || ldapClazz.isIndex() )) {
				result.add(ldapClazz);
			}
		}
		return(result.toArray(new LDAPClassConfig[0]));
	}
	
	/**
	 * Ignores the index flag and returns every entry configured for the class.
	 */
	@IsHidden(value=true)
	public LDAPClassConfig[] getClasses(String clazz) {
		return(getClasses(clazz, false));
	}
	
	/**
	 * Builds the property names of this bean, each being a setter name without its set prefix,
	 * then appends ConnectorConfig.getMethods() so the parent's names come last. The
	 * connection-factory, IgnoreSSLCert, DateFormat and FetchEntryProcessorClass setters declared
	 * below are not in this list.
	 */
	public static String[] getMethods() {
		List<String> list = new ArrayList<String>();
		list.add("Host");
		list.add("Port");
		list.add("Username");
		list.add("Password");
		list.add("Method");
		list.add("Protocol");
		list.add("Base");
		list.add("Scope");
		list.add("Encryption");
		list.add("Timeout");
		list.add("IgnoreCase");
		list.add("CreateAttr");
		list.add("ModifAttr");
		list.add("Filter");
		list.add("ClassConfig");
		list.add("TreeConcatConfig");
		for(String m : ConnectorConfig.getMethods())
			list.add(m);
		return list.toArray(new String[0]);
	}
	
	
	public String mainConnectionFactoryClass = "naming";
	@IsMandatory(false)
	@IsHiddenUI(value=true)
	public void setMainConnectionFactoryClass(String connectionFactoryClass) {
		this.mainConnectionFactoryClass = connectionFactoryClass;
	}
	public String getMainConnectionFactoryClass() {
		return mainConnectionFactoryClass;
	}
	/**
	 * Fulfils CVComponentConfigSamplify with an empty body, so calling samplify leaves every
	 * setting unchanged.
	 */
	@Override
		public void samplify() {}
	
	public String followConnectionFactoryClass = "naming";
	@IsMandatory(false)
	@IsHiddenUI(value=true)
	public void setFollowConnectionFactoryClass(String connectionFactoryClass) {
		this.followConnectionFactoryClass = connectionFactoryClass;
	}
	public String getFollowConnectionFactoryClass() {
		return followConnectionFactoryClass;
	}
	
	public boolean ignoreSSLCert=false;
	@IsMandatory(false)
	@PropertyDescription(value="Ignores the SSL certificate used to secure the LDAP server.")
	public void setIgnoreSSLCert(boolean ignoreSSLCert) {
		this.ignoreSSLCert = ignoreSSLCert;
	}
	public boolean isIgnoreSSLCert() {
		return ignoreSSLCert;
	}
	
	/**
	 * Stored as a pattern string. In Java date-pattern syntax it gives fourteen digits from the
	 * year through the seconds, and the quoted .0Z is copied as a literal suffix.
	 */
	public String dateFormat="yyyyMMddHHmmss'.0Z'";
	@IsMandatory(false)
	@IsHiddenUI(value=true)
	@PropertyDescription(value="How to format the CreatAttr and ModifAttr dates in the ldap query")
	public void setDateFormat(String dateFormat){
		this.dateFormat=dateFormat;
	}
	public 	String getDateFormat(){
		return dateFormat;
	}
	
	public String fetchEntryProcessorClass=null;
	@IsMandatory(false)
	@IsHiddenUI(value=true)
	public void setFetchEntryProcessorClass(String fetchEntryProcessorClass) {
		this.fetchEntryProcessorClass = fetchEntryProcessorClass;
	}
	public String getFetchEntryProcessorClass() {
		return fetchEntryProcessorClass;
	}

}
