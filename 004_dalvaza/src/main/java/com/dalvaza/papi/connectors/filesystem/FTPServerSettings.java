/*
 * Immutable key for the FTP connection pool made of the connector config, URI and credentials,
 * with its hash computed once at construction and equality checked over every field.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import java.net.URI;

final class FTPServerSettings {
	protected final FilesystemConnectorConfig config;
	protected final int hashCode;
	protected final URI uri;
	protected final String user, password, account;

	public FTPServerSettings(FilesystemConnectorConfig config, URI uri, String user, String password, String account) {
		this.config = config;
		this.uri = uri;
		this.user = user;
		this.password = password;
		this.account = account;
		// Fields are joined with no separator and nulls skipped, so user "ab" with password "c"
		// hashes like user "a" with password "bc"; equals still separates them by comparing each
		// field.
		this.hashCode = Joiner.on("").skipNulls().join(uri.toASCIIString(), user, password, account).hashCode();
	}

	public FTPServerSettings(FilesystemConnectorConfig config, URI uri, String user, String password) {
		// Uses a null account, which the hash skips and ensureConnected treats as a login without
		// an account.
		this(config, uri, user, password, null);
	}
	

	public FilesystemConnectorConfig getConfig() {
		return this.config;
	}
	
	public URI getUri() {
		return this.uri;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getAccount() {
		return account;
	}
	

	@Override
	public int hashCode() {
		return this.hashCode;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if ((o == null) || !(o instanceof FTPServerSettings))
			return false;

		FTPServerSettings oo = FTPServerSettings.class.cast(o);

		// Equality must match for pool lookups; every field is compared after the precomputed hash.
		return this.hashCode == oo.hashCode &&
		       Objects.equal(this.config, oo.config) &&
		       Objects.equal(this.uri, oo.uri) &&
		       Objects.equal(this.user, oo.user) &&
		       Objects.equal(this.password, oo.password) &&
		       Objects.equal(this.account, oo.account);
	}
}
