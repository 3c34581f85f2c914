/*
 * Checks WCURLRequest against the test server and against throwaway local JDK HTTP servers. It
 * covers multipart text fields, the status code carried by a response, a redirect with no
 * Location, and a redirect loop between http and https. In that loop a self-signed localhost
 * certificate is trusted through a temporary default SSL socket factory, and the test counts how
 * many requests are made before redirects stop.
 */
package com.quarofen.core.request;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.quarofen.core.security.CertificateHelper;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.spongycastle.asn1.x500.X500Name;

@RunWith(PennyTestRunner.class)
public class WCURLRequestTest {

	@Test
	public void multipartSendsTextFieldsAsTheyAre() throws Exception {
		PennyHost.launch();
		// The server's upload list is live, so its size before the request marks where the new
		// upload will appear.
		List<JsonObject> uploads = PennyHost.server().uploads();
		int before = uploads.size();
		WCURLRequest request = new WCURLRequest(PennyHost.server().appUrl() + "upload");
		request.setHttpMethod(WCURLRequest.HttpMethod.POST);
		// The & would be split if the field were form-encoded, so the value shows that text fields
		// are sent as they are.
		request.setParameter("note", "Omzet & winst");
		// Adding a file makes the body multipart.
		request.setFile("file", "week.txt", "text/plain", "12".getBytes(StandardCharsets.UTF_8));
		request.performAsyncRequest();
		for (int i = 0; i < 40 && uploads.size() == before; i++) {
			PennyHost.idle();
		}

		assertEquals("Omzet & winst", uploads.get(before).getAsJsonObject("fields").get("note").getAsString());
	}

	@Test
	public void responsesCarryTheirStatus() throws Exception {
		PennyHost.launch();
		// A synchronous request returns directly, and its response carries the HTTP status.
		assertEquals(200, new WCURLRequest(PennyHost.server().appUrl() + "home").performSyncRequest().getResponse().getStatusCode());

		// A redirect without a Location is the final response.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends no body, and the 302 carries no Location header.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.start();
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		new WCURLRequest("http://localhost:" + server.getAddress().getPort() + "/moved").performAsyncRequest((request, response, bytes, e) -> statuses.add(response.getStatusCode()));
		PennyHost.until(() -> !statuses.isEmpty());
		server.stop(0);
		// The 302 itself is reported, because there is nowhere to redirect to.
		assertEquals("[302]", statuses.toString());
	}

	@Test
	public void aRedirectLoopEndsAtTheLimit() throws Exception {
		PennyHost.launch();
		// An http and an https address that send each other on; the connection itself follows
		// no redirect that changes the protocol.
		KeyPair keys = CertificateHelper.generateRSAKeyPair();
		X500Name localhost = new X500Name("CN=localhost");
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null sets up an empty store to hold the generated key.
		store.load(null, null);
		// The one self-signed CN=localhost certificate serves both as the server's key and,
		// through the trust manager below, as the only trusted certificate.
		store.setKeyEntry("localhost", keys.getPrivate(), new char[0], new Certificate[] { CertificateHelper.createSelfSignedCertificate(keys, localhost, localhost, 1) });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, new char[0]);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		AtomicInteger hits = new AtomicInteger();
		http.createContext("/", exchange -> {
			hits.incrementAndGet();
			// Each server sends the client to the other, so every hop switches protocol and the
			// loop never ends on its own.
			exchange.getResponseHeaders().set("Location", "https://localhost:" + https.getAddress().getPort() + "/");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		https.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.getResponseHeaders().set("Location", "http://localhost:" + http.getAddress().getPort() + "/");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		http.start();
		https.start();
		SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The request's https connection uses the JVM default factory, so it is swapped for one
		// that trusts the test certificate and restored in finally so later tests see the old one.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			new WCURLRequest("http://localhost:" + http.getAddress().getPort() + "/").performAsyncRequest();
			// After more than 10 hits, two further idles give any extra redirect a chance to
			// arrive before the exact count is checked.
			PennyHost.until(() -> hits.get() > 10);
			PennyHost.idle();
			PennyHost.idle();
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
			http.stop(0);
			https.stop(0);
		}
		// The first request and ten redirects
		assertEquals(11, hits.get());
	}
}
