/*
 * The start: runs MainActivity under Robolectric and reads lines from standard input until it ends,
 * acting as the web layer and as the phone's user (Phone), and prints what comes back and what the
 * device shows after each line.
 */
package com.garvato.app.start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "session"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Phone phone = new Phone();
        System.out.println("started; plugins: " + String.join(", ", phone.plugins()));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                try {
                    System.out.print(phone.line(line.trim()));
                } catch (Exception error) {
                    System.out.println("error: " + error);
                }
            }
        }
    }
}
