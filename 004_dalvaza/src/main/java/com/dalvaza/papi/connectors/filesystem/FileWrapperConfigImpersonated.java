/*
 * Extends the advanced filesystem settings with an optional account to crawl as. An impersonation
 * is stored only when it names a non-empty user, so a non-null getImpersonate is what makes
 * FileWrapperImpersonated.Factory accept a root.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

@PropertyLabel("Filesystem advanced settings with impersonation")
@CVComponentConfigClass(configClass=FileWrapperConfigImpersonated.class)
public class FileWrapperConfigImpersonated extends FileWrapperConfig implements FileInterfaceConfig, CVComponent {

	protected ImpersonateConfig impersonate;

	public ImpersonateConfig getImpersonate() {
		if (null != impersonate) {
			return impersonate;
		} else {
			return null;
		}
	}

	@IsMandatory(false)
	@PropertyLabel("Impersonate")
	@PropertyDescription("User account to crawl filesystem. Only available on Windows.")
	public void setImpersonate(ImpersonateConfig impersonate) {
		// A null or empty username clears any earlier setting rather than keeping it.
		String user = impersonate.getUsername();
		if (null != user && user.length() > 0) {
			this.impersonate = impersonate;
		} else {
			this.impersonate = null;
		}
	}

}
