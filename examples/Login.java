// 사용 예: 인증서로 원문에 서명하여 로그인하고 돌려받은 값을 출력한다.
// java -cp "target/classes:target/dependency/*" examples/Login.java URL CERT.der KEY.der PASSWORD TEXT Y|N [key=value ...]
import com.fendetra.Util;
import com.fendetra.android.core.Cert;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

public class Login {
	
	public static void main(String[] _args) throws Exception
	{
		Cert cert = new Cert(Files.readAllBytes(Path.of(_args[1])), Files.readAllBytes(Path.of(_args[2])));
		HashMap kvs = new HashMap();
		// Arguments from the seventh on are key=value fields; limit 2 keeps later '=' signs in the
		// value.
		for ( int i = 6; i < _args.length; i++ ) {
			String[] kv = _args[i].split("=", 2);
			kvs.put(kv[0], kv[1]);
		}
		// Only exactly Y sets the last flag.
		System.out.println(Util.login(_args[0], cert, _args[3], _args[4], kvs, _args[5].equals("Y")));
	}
}
