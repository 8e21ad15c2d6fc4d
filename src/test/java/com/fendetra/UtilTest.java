/*
 * Tests Util.login end to end against an HTTP server inside the test JVM. setUp makes one
 * self-signed RSA certificate with an AES-256-CBC-encrypted key. It also starts a handler that
 * records each form body in posted and replies with whatever answer holds. Tests share the static
 * url, answer and posted fields, so each test sets answer before calling login and reads posted
 * afterwards.
 */
package com.fendetra;

import static org.junit.Assert.*;

import com.fendetra.android.core.Cert;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class UtilTest {
	
	/**
	 * The key inside is encrypted with password "pw": tests pass "pw" to succeed and "wrong" to
	 * force a failure.
	 */
	static Cert cert;
	static String url, answer;
	/**
	 * Replaced on every request. Stays null until a request arrives, which errorPaths uses to show
	 * that no request was sent.
	 */
	static HashMap<String, String> posted;
	
	@BeforeClass
	public static void setUp() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=kim");
		// Subject and issuer are the same name, signed with its own key. Validity runs from the
		// epoch to 2^42 ms, about 139 years later, so it never expires during tests.
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(1L << 42), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
		// Uses the BouncyCastle provider, matching the provider CertToolkitMgr decrypts with.
		JceOpenSSLPKCS8EncryptorBuilder enc = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider());
		cert = new Cert(holder.getEncoded(), new JcaPKCS8Generator(kp.getPrivate(), enc.setPassword("pw".toCharArray()).build()).generate().getContent());
		
		// 받은 값을 기록하고 answer 가 "&Hash=" 로 끝나면 맞는 Hash 를 붙여 응답한다
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			posted = new HashMap<>();
			for ( String pair : new String(ex.getRequestBody().readAllBytes()).split("&") ) {
				String[] kv = pair.split("=", 2);
				// Values are URL-decoded but keys are not.
				posted.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			String resp = answer;
			if ( resp.endsWith("&Hash=") ) {
				// For answer "result=OK&Hash=", this appends Base64(SHA-1("result=OK" + posted R +
				// fixed suffix)), using the R value the client just sent.
				resp += Base64.getEncoder().encodeToString(sha1.digest((answer.split("&Hash=")[0] + posted.get("R") + "Cro!@Ss%").getBytes()));
			}
			// Uses the character count as the byte length, which is correct only because every
			// answer here is ASCII.
			ex.sendResponseHeaders(200, resp.length());
			ex.getResponseBody().write(resp.getBytes());
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	@Test
	public void plainLogin() throws Exception
	{
		answer = "result=OK&user_id=kim";
		HashMap kvs = new HashMap();
		kvs.put("user_id", "kim");
		// With the flag false, the result is expected to carry the server's pairs and no
		// isVerified entry.
		HashMap result = Util.login(url, cert, "pw", "hello", kvs, false);
		
		assertEquals("kim", posted.get("user_id"));
		// Throws NumberFormatException, failing the test, unless R is a decimal long.
		Long.parseLong(posted.get("R"));
		CMSSignedData sd = new CMSSignedData(Base64.getDecoder().decode(posted.get("signed_data")));
		SignerInformation si = sd.getSignerInfos().iterator().next();
		// Finds the signer's certificate among those embedded in the SignedData, by the signer ID.
		X509CertificateHolder signer = (X509CertificateHolder)sd.getCertificates().getMatches(si.getSID()).iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));
		assertEquals("hello", new String((byte[])sd.getSignedContent().getContent()));
		assertEquals("OK", result.get("result"));
		assertEquals("kim", result.get("user_id"));
		assertNull(result.get("isVerified"));
	}
	
	@Test
	public void reinforcedLogin() throws Exception
	{
		// The first answer gets the correct hash appended, so "Y" is expected. The second carries
		// a fixed wrong hash, so "N" is expected. kvs may be null here.
		answer = "result=OK&Hash=";
		assertEquals("Y", Util.login(url, cert, "pw", "hello", null, true).get("isVerified"));
		answer = "result=OK&Hash=AAAA";
		assertEquals("N", Util.login(url, cert, "pw", "hello", null, true).get("isVerified"));
	}
	
	@Test
	public void errorPaths() throws Exception
	{
		posted = null;
		assertNull(Util.login(url, cert, "", "hello", null, false));
		assertNull(posted);
		// A wrong password must throw rather than return null, unlike the empty-password case.
		assertThrows(Exception.class, () -> Util.login(url, cert, "wrong", "hello", null, false));
	}
}
