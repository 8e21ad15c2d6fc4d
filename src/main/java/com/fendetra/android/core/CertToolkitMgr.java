/*
 * Signs data for a login with a password-protected key, and offers Base64 and digest helpers, all
 * through one shared instance. The encrypted PKCS#8 key is decrypted with the password, and the
 * data is signed into a CMS SignedData that carries both the content and the signer certificate.
 */
package com.fendetra.android.core;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class CertToolkitMgr {
	
	/**
	 * Created eagerly when the class loads. The class holds no other fields, so every caller of
	 * getInstance shares this one stateless object.
	 */
	private static CertToolkitMgr instance = new CertToolkitMgr();
	
	public static CertToolkitMgr getInstance()
	{
		return instance;
	}
	
	/**
	 * 비밀번호로 개인키를 풀어 _data 를 SHA256withRSA 로 서명한 CMS SignedData(DER)를 돌려준다.
	 * 원문과 인증서를 함께 담는다. 비밀번호가 틀리면 예외.
	 */
	public byte[] logicCMSSignedData(Cert _cert, byte[] _data, byte[] _pw) throws Exception
	{
		X509CertificateHolder cert = new X509CertificateHolder(_cert.certData);
		// The password bytes are turned into chars with the platform default charset before
		// decryption. A wrong password makes the decryption step throw.
		PKCS8EncryptedPrivateKeyInfo encKey = new PKCS8EncryptedPrivateKeyInfo(_cert.priKeyData);
		// JDK 기본 provider 에는 AES/CBC/PKCS7Padding 이 없어 BouncyCastle 로 푼다
		PrivateKey key = new JcaPEMKeyConverter().getPrivateKey(encKey.decryptPrivateKeyInfo(
				new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(new String(_pw).toCharArray())));
		
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// SHA256withRSA needs an RSA key that matches the certificate's public key.
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert));
		// Embedding the signer certificate lets a receiver find it by signer ID without any other
		// source.
		gen.addCertificate(cert);
		// Passing true encapsulates _data inside the SignedData, so the receiver can read the
		// signed text back from it.
		return gen.generate(new CMSProcessableByteArray(_data), true).getEncoded();
	}
	
	public String utilBase64Encode(byte[] _data)
	{
		return Base64.getEncoder().encodeToString(_data);
	}
	
	/**
	 * _algorithm is a JCA name such as "SHA-1". An unknown name throws NoSuchAlgorithmException.
	 */
	public byte[] cryptGenerateHASH(byte[] _data, String _algorithm) throws Exception
	{
		return MessageDigest.getInstance(_algorithm).digest(_data);
	}
}
