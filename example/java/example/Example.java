package example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts MainActivity under Robolectric and sends the calls of a calls file, one a line:
 * channel, method, JSON arguments. Prints each reply and each call the app sends to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        System.setProperty("example.calls", args[0]);
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Dart dart = new Dart(true);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.trim().split("\\s+", 3);
            System.out.println("dart -> app: " + line.trim());
            Object arguments = Dart.decode(parts.length > 2 ? parts[2] : "");
            System.out.println("  reply: " + dart.call(parts[0], parts[1], arguments));
            // Leaves the worker thread time to reach the server before the next call.
            Thread.sleep(300);
        }
    }
}
