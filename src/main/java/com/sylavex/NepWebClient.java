package com.sylavex;

import android.content.Context;

import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Client of the back-office web service. Each XPDE request travels as the escaped text of the
 * xmlRequest (or xmlZLARequest) parameter of a SOAP 1.1 call; the reply is the text of
 * xmlResponse (or xmlZLAResponse). The URL list is tried in the order its load-balancing
 * algorithm gives, moving on to the next URL when one fails.
 */
public class NepWebClient {

	private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NAMESPACE = "http://www.sylavex.com/nepweb/schemas";

	/** Terminal and user context that the request builders read and the responses fill. */
	public TerminalAppContext listener;

	private final String[] urls;
	private final int loadBalancingCode;
	private final boolean secure;
	private int lastAlive = 0;
	private int roundRobin = 0;

	public NepWebClient(String[] urls, int loadBalancingCode, Context context, boolean secure) {
		this.urls = urls;
		this.loadBalancingCode = loadBalancingCode;
		this.secure = secure;
	}

	public XPDEResponse send(XPDERequest request) {
		return sendRequest(request, TerminalConstants.DefaultTimeoutInMS);
	}

	/** Returns null when the request cannot be written, no URL answers or the reply is unreadable. */
	public XPDEResponse sendRequest(XPDERequest request, int timeoutMs) {
		try {
			StringWriter writer = new StringWriter();
			new Persister(new EnumMatcher()).write(request, writer);
			return deSerialize(postText(writer.toString(), false, timeoutMs));
		} catch (Exception e) {
			BufferingLogger.instance.severe("sendRequest() " + e);
			return null;
		}
	}

	/** Posts one payload (ISO-8859-1 text, as the terminal's relay gives and reads it) and returns the reply's payload. */
	public byte[] postSoap(byte[] payload, boolean zla, int timeoutMs) throws Exception {
		return postText(new String(payload, StandardCharsets.ISO_8859_1), zla, timeoutMs).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Posts one text payload and returns the reply's text; throws once every URL failed. */
	private String postText(String payload, boolean zla, int timeoutMs) throws Exception {
		int count = urls.length;
		int start;
		synchronized (this) {
			if (loadBalancingCode == LoadBalancingAlgorithm.LAST_ALIVE.code) {
				start = lastAlive;
			} else if (loadBalancingCode == LoadBalancingAlgorithm.ROUND_ROBIN.code) {
				start = roundRobin;
				roundRobin = (roundRobin + 1) % count;
			} else {
				start = 0;
			}
		}
		Exception failure = new IOException("No URL");
		for (int i = 0; i < count; i++) {
			int index = (start + i) % count;
			try {
				String reply = post(urls[index], payload, zla, timeoutMs);
				synchronized (this) {
					lastAlive = index;
				}
				return reply;
			} catch (Exception e) {
				BufferingLogger.instance.severe("postSoap() " + urls[index] + " " + e);
				failure = e;
			}
		}
		throw failure;
	}

	private String post(String address, String payload, boolean zla, int timeoutMs) throws Exception {
		String operation = zla ? "XmlZLARequest" : "XmlRequest";
		String parameter = zla ? "xmlZLARequest" : "xmlRequest";
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + SOAP_NAMESPACE + "\"><soap:Body>"
				+ "<" + operation + " xmlns=\"" + NAMESPACE + "\">"
				+ "<" + parameter + ">" + escape(payload) + "</" + parameter + ">"
				+ "</" + operation + "></soap:Body></soap:Envelope>";
		byte[] body = envelope.getBytes(StandardCharsets.UTF_8);

		URL url = new URL(address);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory(secure, url.getHost()));
			}
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "/" + operation + "\"");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status);
			}
			byte[] reply = readAll(connection.getInputStream());

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			org.w3c.dom.Document document = builder.parse(new ByteArrayInputStream(reply));
			if (document.getElementsByTagNameNS(SOAP_NAMESPACE, "Fault").getLength() > 0) {
				throw new IOException("SOAP Fault");
			}
			NodeList result = document.getElementsByTagNameNS("*", zla ? "xmlZLAResponse" : "xmlResponse");
			if (result.getLength() == 0) {
				throw new IOException("No response element");
			}
			return result.item(0).getTextContent();
		} finally {
			connection.disconnect();
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Writes a response as text, for storing it; null when it cannot be written. */
	public static String serialize(XPDEResponse response) {
		try {
			StringWriter writer = new StringWriter();
			new Persister(new EnumMatcher()).write(response, writer);
			return writer.toString();
		} catch (Exception e) {
			BufferingLogger.instance.severe("serialize() " + e);
			return null;
		}
	}

	/** Reads a stored response back; null when the text cannot be read. */
	public static XPDEResponse deSerialize(String text) {
		try {
			return new Persister(new EnumMatcher()).read(XPDEResponse.class, text, false);
		} catch (Exception e) {
			BufferingLogger.instance.severe("deSerialize() " + e);
			return null;
		}
	}
}
