/*
 * Signs a caller-supplied text with a certificate, posts the signature, extra form fields and a
 * random nonce to a URL, and parses the "key=value&..." reply into a HashMap. login drives the
 * flow: CertToolkitMgr signs and Base64-encodes, the map-based httpPostRequest sends, and
 * makeResponseToKVS parses. In reinforced mode the reply must end with "&Hash=" plus a Base64
 * SHA-1 over the preceding text, the nonce and a fixed code, and the result is stored as
 * isVerified.
 */
package com.fendetra;

import com.fendetra.android.core.Cert;
import com.fendetra.android.core.CertToolkitMgr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Util {
	
	/**
	 * 인증서로 원문에 서명하여 로그인 요청을 보내고 응답을 key/value로 돌려준다.
	 * _reinforce 인 경우 응답의 Hash 값을 검증하여 isVerified 를 채운다.
	 * 
	 * @param _kvs - api 호출 시 추가로 전달할 parameter들
	 */
	public static HashMap login(String _url, Cert _cert, String _pw, String _originalText, HashMap _kvs, Boolean _reinforce ) throws Exception
	{
		// Nonce sent as parameter R and appended in decimal to the text the reply hash must cover,
		// tying the expected hash to this request.
		long rValue = new SecureRandom().nextLong();
		String magicCode = "Cro!@Ss%";
		
		
		String result = null;
		// A missing URL, password or certificate gives null before any signing or network work; a
		// null _originalText is not checked and throws at getBytes.
		if ( _url == null || _url.length() == 0 ) return null;
		if ( _pw == null || _pw.length() == 0 ) return null;
		if ( _cert == null ) return null;
		// The caller's own map receives signed_data and R, overwriting any entries with those
		// keys.
		if ( _kvs == null ) _kvs = new HashMap();
		
		try
		{
			byte[] resultData = CertToolkitMgr.getInstance().logicCMSSignedData(_cert, _originalText.getBytes(), _pw.getBytes());
		
			String inputbase64 = CertToolkitMgr.getInstance().utilBase64Encode(resultData);
			
			makeKVStoHttpBody(_kvs);
			_kvs.put("signed_data", inputbase64);
			_kvs.put("R", String.valueOf(rValue) );
			
			// Null when the request failed or the reply had no body.
			result = httpPostRequest(_url, _kvs);
		}
		catch( Exception ex)
		{
			throw ex;
		}
		
		if ( result == null ) {
			System.out.println("result : " + result);
			return null;
		}
		
		// A null _reinforce throws NullPointerException on unboxing. An unverified reply is parsed
		// as is and may give null.
		if ( !_reinforce ) {
			System.out.println("result : " + result);
			return makeResponseToKVS(result);
		}
		
		// For example, "a=1&b=2&Hash=XYZ" splits into "a=1&b=2" and "XYZ"; with no marker, or a
		// second one, the count differs from two and null is returned.
		String[] splitResult = result.split("&Hash=");
		if ( splitResult.length != 2 ) return null;
		
		String clientHashData = splitResult[0] + rValue + magicCode;
		
		byte[] clientHashByte = 
				CertToolkitMgr.getInstance().cryptGenerateHASH(clientHashData.getBytes(), "SHA-1");
		clientHashData = CertToolkitMgr.getInstance().utilBase64Encode(clientHashByte);
		
		// Both sides are trimmed, so a trailing newline in the reply does not cause a mismatch.
		// The map is built from the whole reply, so it also holds the Hash entry, and it is never
		// null here because the reply contains "Hash=".
		if ( clientHashData.trim().compareTo(splitResult[1].trim()) == 0) {
			HashMap hmResult = makeResponseToKVS(result);
			hmResult.put("isVerified", "Y");
			return hmResult;
		}
		else {
			HashMap hmResult = makeResponseToKVS(result);
			hmResult.put("isVerified", "N");
			return hmResult;
		}
	}
	
	/**
	 * Splits on "&", then on the first "=", so "a=b=c" maps a to "b=c"; fragments without "=" are
	 * dropped, later duplicate keys win, and null is returned when no pair is found.
	 */
	private static HashMap makeResponseToKVS(String _resp)
	{
		HashMap hmResult= null;
			
		String[] arEntry = _resp.split("&");
		for ( int i =0; i< arEntry.length; i++)
		{
			String[] entry = arEntry[i].split("=", 2);
			if ( entry.length == 2 ) {
				if ( hmResult == null ) hmResult = new HashMap();
				hmResult.put(entry[0].trim(), entry[1].trim());
				System.out.println("key : " + entry[0] + ", value : " + entry[1]);
			}
		}
		
		return hmResult;
	}
	
	/**
	 * Joins entries in HashMap order as key=value with "&", without URL encoding; an empty map
	 * gives null, and non-String keys or values throw ClassCastException.
	 */
	private static String makeKVStoHttpBody(HashMap _kvs)
	{
		String httpBody = null;
		
		if ( _kvs == null || _kvs.isEmpty() ) return null;
		
		Object[] objs = _kvs.keySet().toArray();
		for ( int i =0; i< objs.length; i++)
		{
			String key = (String)objs[i];
			String value = (String)_kvs.get(key);
			
			if ( httpBody == null ) httpBody = key + "=" + value;
			else httpBody = httpBody + "&" + key + "=" + value;
		}
		
		return httpBody;
	}
	
	/**
	 * Form-encodes every entry as UTF-8 and posts it; any exception is printed and yields null,
	 * and the connection manager is shut down either way.
	 */
	@SuppressWarnings("deprecation")
	private static String httpPostRequest(String _url, HashMap _kvs)
	{
		String responseString = null;
		// HttpClient 인터페이스를 구현한 DefaultHttpClient 클래스를 가져온다. 
		DefaultHttpClient httpClient = new DefaultHttpClient();

		// HttpPost 객체를 생성하고, Post로 보낼 URL을 입력한다. 
		HttpPost httpPost = new HttpPost(_url);

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		
		Object[] objs = _kvs.keySet().toArray();
		for ( int i =0; i< objs.length; i++)
		{
			String key = (String)objs[i];
			String value = (String)_kvs.get(key);
			
			nameValuePair.add(new BasicNameValuePair(key, value));
		}
		
		// Post로 보낼 데이터를 UrlEncodedFormEntity 객체로 가져온다. 
		UrlEncodedFormEntity ent;
		try {
			ent = new UrlEncodedFormEntity(nameValuePair, "UTF-8");

			httpPost.setEntity(ent);

			// Post로 보내고 결과값을 httpResponse에 받는다. 
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// 받은 결과값을 responseString에 저장하고 출력한다. 
			HttpEntity resEntity = null;
			if(httpResponse!=null)
				resEntity = httpResponse.getEntity();

			if(resEntity!=null)
			{
				responseString = EntityUtils.toString(resEntity);
				System.out.println("Response : " + responseString);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return responseString;
	}
	
	/**
	 * Reads the reply line by line, re-adding "\n" after each, so a non-empty result ends with a
	 * newline; errors are printed and give null.
	 */
	private static String httpPostRequest(String _url, String _body)
	{
		String result = null;
		
		try {
		    URL url = new URL(_url);
		    HttpURLConnection http = (HttpURLConnection)url.openConnection();
		    http.setDefaultUseCaches(false);
		    http.setDoInput(true);                         // true인 경우 응답을 읽어옴                                    
		    http.setDoOutput(true);                        // true인 경우 Post방식으로 데이터를 넘김 
		    http.setRequestMethod("POST");    
		    http.setAllowUserInteraction(true);	    
		    http.setRequestProperty("content-type", "application/x-www-form-urlencoded");

		    OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
		    PrintWriter writer = new PrintWriter(outStream);
    
		    writer.write(_body);
		    writer.flush();
		    
		    BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
		    StringBuilder builder = new StringBuilder();
		    String str;
		    while ((str = reader.readLine()) != null) {         // 라인단위로 읽는다
		      builder.append(str + "\n");                     // 라인 구분자 추가
		    }
		    result = builder.toString();  

		 } catch (Exception e) {
		  e.printStackTrace();
		 }
		
		return result;
	}
	
	

	
}
