package com.fendetra.android.core;

/**
 * 서명자의 인증서(X.509 DER)와 인증서 비밀번호로 암호화된 개인키(PKCS#8 DER)
 */
public class Cert {
	
	byte[] certData;
	byte[] priKeyData;
	
	/**
	 * Stores both arrays as given; nothing is parsed or checked here.
	 */
	public Cert(byte[] _certData, byte[] _priKeyData)
	{
		certData = _certData;
		priKeyData = _priKeyData;
	}
}
