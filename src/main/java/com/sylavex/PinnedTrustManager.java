/*
 * Wraps the platform's default X509 trust manager and adds stricter server checks. The chain needs
 * at least two certificates, and the SHA-256 digest of the issuer's public key must be one of a
 * fixed set. The server certificate must verify under that key, and its subject must name the
 * common name set on the TlsSocketFactory. Only then does the default check run.
 */
package com.sylavex;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.logging.Level;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PinnedTrustManager implements X509TrustManager {
	private TlsSocketFactory tlsFactory;
	private X509TrustManager trustManager;

	PinnedTrustManager(TlsSocketFactory factory) throws Exception {
		tlsFactory = factory;

		if (BufferingLogger.instance.isLoggable(Level.ALL)) {
			BufferingLogger.instance.info("Creating NepwebX509TrustManager...");
		}

		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		// A null KeyStore makes the factory use the platform's default trusted roots. The first
		// X509TrustManager it returns is kept, and if there is none the exception below is thrown.
		trustManagerFactory.init((KeyStore) null);
		for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				trustManager = (X509TrustManager) manager;
				return;
			}
		}
		throw new Exception("Couldn't initialize");
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		if (chain == null || chain.length < 2) {
			throw new CertificateException("Sylavex security");
		}

		X509Certificate ca = chain[1]; // issuer certificate, expected right after the server certificate in the chain
		try {
			// The digest covers only the encoded public key, not the whole certificate, and its
			// hex text is compared against the listed values.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(ca.getPublicKey().getEncoded());
			switch (HexCodec.encode(digest)) {
				case "4920509E9241E12E310A117F86DE27613E8D488D8E46DCE63C44957DEC277A97":
				case "15BAFFE5A48EA382916A5F18138F6DE2573BE883A72BFA2DA3D3565757122963":
				case "FF7EB298F015689977403C81D6552455FF46A8936E83447C2493C337ADF8F29F":
				case "F67D22CD39D2445F96E16E094EAE756AF49791685007C76E4B66F154B7F35EC6":
				case "E6426F344330D0A8EB080BBB7976391D976FC824B5DC16C0D15246D5148FF75C":
				case "450799901E36CE751FB0320815621189811C2A5EE71F0345C160AB9CC3096D57":
				case "84427914D60FED9A4D20BC9266D26088FE94B56DC2958513445C571AA592590D":

					break;
				default:
					BufferingLogger.instance.info("XXXXXXXXXXXXXXXXX" + HexCodec.encode(digest));
					throw new CertificateException("Sylavex security");
			}
			chain[0].verify(ca.getPublicKey());
		} catch (GeneralSecurityException e) {
			throw new CertificateException("Sylavex security");
		}

		X509Certificate cert = chain[0];

		// Only the subject is lower-cased, so expectedCommonName must be in lower case to match.
		String subjectName = cert.getSubjectX500Principal().getName().toLowerCase(Locale.getDefault());
		boolean cnMatches = false;
		// Splits on commas or plus signs that have no backslash before them; for example
		// cn=host,o=org yields cn=host and o=org, while an escaped comma inside a value stays
		// intact.
		for (String rdn : subjectName.split("(?<!\\\\)[,+]")) {
			if (rdn.equals("cn=" + tlsFactory.expectedCommonName)) {
				cnMatches = true;
			}
		}
		if (!cnMatches) {
			BufferingLogger.instance.info("XXXXXXXXXXXXXXXXX" + subjectName);
			throw new CertificateException("Sylavex security");
		}
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
