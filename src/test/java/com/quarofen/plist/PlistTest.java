/*
 * Round-trip tests for the property-list codec. Each test builds a Payload with putProperty,
 * writes it with Plist.toByteArray, parses the bytes with Plist.fromByteArray, and checks the
 * values through the typed getters or the raw map from getProperties. The first test signs the
 * payload with a fresh RSA key pair and a self-signed certificate, then reads it with the second
 * argument true; the other two tests pass false. The second test runs two full write and read
 * cycles, so values that came out of the parser must be writable again.
 */
package com.quarofen.plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quarofen.core.security.CertificateHelper;
import com.quarofen.holco.penny.PennyTestRunner;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.spongycastle.asn1.x500.X500Name;

@RunWith(PennyTestRunner.class)
public class PlistTest {

	@Test
	public void signedPayloadOfEveryTypeReadsBack() throws Exception {
		KeyPair keys = CertificateHelper.generateRSAKeyPair();
		X500Name name = new X500Name("CN=Penny");
		Payload inner = new Payload();
		inner.putProperty("name", "inner");
		Calendar date = new GregorianCalendar();
		// A fixed instant, compared below through getTimeInMillis alone, so only the instant is
		// checked and not the other fields Calendar.equals would compare.
		date.setTimeInMillis(1500000000000L);
		Payload payload = new Payload();
		payload.putProperty("string", "text");
		payload.putProperty("empty", "");
		payload.putProperty("integer", 42);
		payload.putProperty("yes", true);
		payload.putProperty("no", false);
		payload.putProperty("date", date);
		payload.putProperty("data", new byte[] { 1, 2, 3 });
		payload.putProperty("nothing", new byte[0]);
		payload.putProperty("strings", new String[] { "a", "b" });
		// Two strings in a TripleArrayPayload come back as lists nested three deep, [[["x",
		// "y"]]], as asserted below.
		payload.putProperty("triple", new TripleArrayPayload(new String[] { "x", "y" }));
		payload.putProperty("payload", inner);
		// The same inner payload is held twice; reading entry 1 checks that the second copy came
		// through too.
		payload.putProperty("payloads", new CombinedPayload(inner, inner));
		payload.setSignUsingCertificateAndPrivateKey(CertificateHelper.createSelfSignedCertificate(keys, name, name, 1), keys.getPrivate());

		byte[] signed = Plist.toByteArray(payload);
		Payload read = Plist.fromByteArray(signed, true);

		Map<String, Object> properties = read.getProperties();
		assertEquals("text", read.getStringProperty("string"));
		assertEquals("", read.getStringProperty("empty"));
		// The expected 42 boxes to an Integer, so the value read back must be an Integer and not,
		// say, a Long.
		assertEquals(42, properties.get("integer"));
		assertEquals(true, properties.get("yes"));
		assertEquals(false, properties.get("no"));
		assertEquals(1500000000000L, ((Calendar) properties.get("date")).getTimeInMillis());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getDataProperty("data"));
		assertArrayEquals(new byte[0], read.getDataProperty("nothing"));
		assertEquals(Arrays.asList("a", "b"), read.getStringListProperty("strings"));
		assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("x", "y"))), properties.get("triple"));
		assertEquals("inner", read.getPayloadProperty("payload").getStringProperty("name"));
		assertEquals("inner", read.getCombinedPayloadProperty("payloads").getPayloads().get(1).getStringProperty("name"));
		// getOriginal must hand back exactly the bytes that were parsed, signed form included.
		assertArrayEquals(signed, read.getOriginal());
	}

	@Test
	public void aPayloadReadBackWritesItsListsAndLongsAgain() throws Exception {
		Payload inner = new Payload();
		inner.putProperty("name", "inner");
		Payload payload = new Payload();
		payload.putProperty("strings", new String[] { "a", "b" });
		payload.putProperty("triple", new TripleArrayPayload(new String[] { "x", "y" }));
		payload.putProperty("payloads", new CombinedPayload(inner, inner));
		payload.putProperty("long", 7L);

		Payload read = Plist.fromByteArray(Plist.toByteArray(Plist.fromByteArray(Plist.toByteArray(payload), false)), false);

		assertEquals(Arrays.asList("a", "b"), read.getStringListProperty("strings"));
		assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("x", "y"))), read.getProperties().get("triple"));
		assertEquals("inner", read.getCombinedPayloadProperty("payloads").getPayloads().get(1).getStringProperty("name"));
		// Written as 7L, but the expected 7 boxes to an Integer, so after the two trips the long
		// must read back as an Integer.
		assertEquals(7, read.getProperties().get("long"));
	}

	@Test
	public void combinedPayloadReadsBackAsItsPayloads() throws Exception {
		Payload first = new Payload();
		first.putProperty("name", "first");
		Payload second = new Payload();
		second.putProperty("name", "second");

		Payload read = Plist.fromByteArray(Plist.toByteArray(new CombinedPayload(first, second)), false);

		// The cast holds only if the reader builds a CombinedPayload again rather than a plain
		// Payload.
		assertEquals(2, ((CombinedPayload) read).getPayloads().size());
		assertEquals("second", ((CombinedPayload) read).getPayloads().get(1).getStringProperty("name"));
	}
}
