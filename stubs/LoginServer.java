// 로그인 서버 대용(stand-in): 서비스의 로그인 서버 대신 signed_data 의 서명을 검증하고 받은 값으로 응답한다.
// java -cp "target/classes:target/dependency/*" stubs/LoginServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class LoginServer {
	
	public static void main(String[] _args) throws Exception
	{
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(_args[0])), 0);
		server.createContext("/login", ex -> {
			LinkedHashMap<String, String> kvs = new LinkedHashMap<>();
			for ( String pair : new String(ex.getRequestBody().readAllBytes()).split("&") ) {
				String[] kv = pair.split("=", 2);
				if ( kv.length == 2 ) kvs.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			String result = "FAIL", text = "";
			try {
				CMSSignedData sd = new CMSSignedData(Base64.getDecoder().decode(kvs.remove("signed_data")));
				SignerInformation si = sd.getSignerInfos().iterator().next();
				X509CertificateHolder cert = (X509CertificateHolder)sd.getCertificates().getMatches(si.getSID()).iterator().next();
				text = new String((byte[])sd.getSignedContent().getContent(), "UTF-8");
				if ( si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) ) result = "OK";
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			String r = kvs.remove("R");
			StringBuilder answer = new StringBuilder("result=" + result + "&text=" + text);
			kvs.forEach((k, v) -> answer.append("&" + k + "=" + v));
			answer.append("&Hash=" + Base64.getEncoder().encodeToString(sha1.digest((answer + r + "Cro!@Ss%").getBytes("UTF-8"))));
			byte[] body = answer.toString().getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.out.println("http://127.0.0.1:" + _args[0] + "/login");
	}
}
