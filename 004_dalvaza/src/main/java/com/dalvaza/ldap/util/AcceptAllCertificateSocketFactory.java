/*
 * Wraps a TLS socket factory whose only trust manager checks nothing, and forwards every cipher
 * suite and socket call to it. The wrapped factory is built once, in the constructor, and never
 * replaced. Each call to getDefault makes a new instance with its own SSL context.
 */
package com.dalvaza.ldap.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * SSL socket factory that accepts any server certificate. JNDI loads it by class name through
 * getDefault() ("java.naming.ldap.factory.socket"); StartTLS negotiation takes an instance.
 */
public class AcceptAllCertificateSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory factory;

	public AcceptAllCertificateSocketFactory() {
		try {
			// "TLS" asks the provider for a context that negotiates whichever TLS versions it
			// supports.
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers leave the provider's default key managers in place; the single
			// trust manager replaces certificate checks.
			context.init(null, new TrustManager[] { new AcceptAllTrustManager() }, new SecureRandom());
			factory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// Unchecked, because getDefault's signature declares no checked exception; this fires
			// only if no TLS provider can be set up.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Static, so it hides SocketFactory.getDefault rather than overriding it.
	 */
	public static SocketFactory getDefault() {
		return new AcceptAllCertificateSocketFactory();
	}

	// An extended trust manager, so that the JDK adds no host name check of its own either.
	private static class AcceptAllTrustManager extends X509ExtendedTrustManager {
		/**
		 * Empty bodies throw nothing, so no certificate chain is ever rejected, in any of the six
		 * checks.
		 */
		public void checkClientTrusted(X509Certificate[] chain, String authType) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType) {}
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
		/**
		 * An empty array means no issuer list is offered to a peer asking for a client
		 * certificate.
		 */
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
	}

	/**
	 * Cipher suites are those of the wrapped TLS factory, so they follow the JDK's defaults.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	/**
	 * Layers TLS over a socket that is already connected, which is what StartTLS needs.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
