// Example of the ELFF library.
//
//   java -cp target/icdx-1.0-jar-with-dependencies.jar examples/Elff.java FILE
//       parses the file and prints each entry's map
//   java -cp target/icdx-1.0-jar-with-dependencies.jar examples/Elff.java PORT [CHAIN.pem KEY.pem]
//       serves ELFF lines over TCP (TLS with the certificate chain and PKCS#8 key), plain or gzip, and prints each
//       entry's map as it arrives, until stopped
package examples;

import com.lanretro.elff.parser.EntryCallback;
import com.lanretro.elff.parser.ExtendedLogFileFormatParser;
import com.lanretro.elff.parser.InputStreamParser;
import com.lanretro.elff.server.ELFFServer;

import java.io.FileInputStream;
import java.io.InputStream;

public class Elff {
    public static void main(String[] args) throws Exception {
        EntryCallback print = entry -> System.out.println(entry.getEntryMap());
        if (!args[0].matches("\\d+")) {
            try (InputStream in = new FileInputStream(args[0])) {
                InputStreamParser.parse(in, new ExtendedLogFileFormatParser(print));
            }
            return;
        }
        boolean tls = args.length > 2;
        ELFFServer server = new ELFFServer(tls, tls ? args[1] : null, tls ? args[2] : null, null,
                Integer.parseInt(args[0]), 65536, print);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }
}
