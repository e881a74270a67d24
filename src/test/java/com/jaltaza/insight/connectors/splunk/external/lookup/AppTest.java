/*
 * Checks that App.main prints exactly the greeting and a line separator, by capturing System.out
 * in memory.
 */
package com.jaltaza.insight.connectors.splunk.external.lookup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {

	@Test
	public void printsTheGreeting() {
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			App.main(new String[0]);
		} finally {
			// Restoring in finally keeps a throwing main from redirecting later output.
			System.setOut(stdout);
		}
		assertEquals("Hello World!" + System.lineSeparator(), printed.toString());
	}
}
