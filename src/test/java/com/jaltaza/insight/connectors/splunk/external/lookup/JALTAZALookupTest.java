package com.jaltaza.insight.connectors.splunk.external.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the lookup as a user does: main in its own JVM, from a working folder of its own with
 * config.properties, log4j_lookup.properties and a CSV, against the stand-ins in stubs/.
 */
public class JALTAZALookupTest {

	private static final String STUBS = new File("stubs").getAbsolutePath();
	private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Mobile/15E148 Safari/604.1";
	private static final String DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	private static final String NOKIA = "Nokia6300/2.0 (05.00) Profile/MIDP-2.0 Configuration/CLDC-1.1";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stopTheServerThisTestStarted() throws Exception {
		// The folder is this test's own, so only the server started with its wurfld.conf matches.
		new ProcessBuilder("pkill", "-f", new File(folder.getRoot(), "wurfld.conf").getPath()).start().waitFor();
	}

	private String lookup(final String wurfldPath, final String csv, final String... capabilities) throws Exception {
		final int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final File conf = new File(folder.getRoot(), "wurfld.conf");
		FileUtils.writeStringToFile(conf, "port = " + port + "\n", "UTF-8");
		FileUtils.writeStringToFile(new File(folder.getRoot(), "config.properties"), "[linux]\nwurfldpath = " + wurfldPath
				+ "\nwurfldclipath = " + STUBS + "/wurfld-cli\nwurfldconfigfilepath = " + conf + "\n[server]\nserverip =\nserverport = " + port + "\n", "UTF-8");
		FileUtils.copyFileToDirectory(new File(STUBS, "log4j_lookup.properties"), folder.getRoot());
		FileUtils.writeStringToFile(new File(folder.getRoot(), "agents.csv"), csv, "UTF-8");

		final List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), JALTAZALookup.class.getName(), "agents.csv", "ua"));
		command.addAll(Arrays.asList(capabilities));
		final File printed = new File(folder.getRoot(), "printed.txt");
		final Process lookup = new ProcessBuilder(command).directory(folder.getRoot()).redirectOutput(printed)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// A lookup that hangs fails the test instead of the whole run.
		if (!lookup.waitFor(2, TimeUnit.MINUTES)) {
			lookup.destroyForcibly().waitFor();
		}
		return FileUtils.readFileToString(printed, "UTF-8");
	}

	private static int results(final String printed) {
		int count = 0;
		for (final String line : printed.split("\n")) {
			if (line.startsWith("'ua': ")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void startsTheServerAndPrintsTheCapabilitiesOfEachAgent() throws Exception {
		final String printed = lookup(STUBS + "/wurfld", "id,ua\n1,\"" + IPHONE + "\"\n2,\"" + DESKTOP + "\"\n3," + NOKIA + "\n4,\n",
				"brand_name", "model_name");

		assertTrue(printed, printed.contains("'ua': \"" + IPHONE + "\", 'brand_name': 'Apple', 'model_name': 'iPhone'\n"));
		assertTrue(printed, printed.contains("'ua': \"" + DESKTOP + "\", 'brand_name': 'null', 'model_name': 'null'\n"));
		// An agent without quotes is looked up whole, and an empty one costs the batch nothing.
		assertTrue(printed, printed.contains("'ua': " + NOKIA + ", 'brand_name': 'Nokia', 'model_name': '6300'\n"));
		assertTrue(printed, printed.contains("'ua': , 'brand_name': 'null', 'model_name': 'null'\n"));
		assertEquals(4, results(printed));
	}

	@Test
	public void printsALinePerAgentAcrossBatches() throws Exception {
		final StringBuilder csv = new StringBuilder("id,ua\n");
		for (int i = 0; i < 5001; i++) {
			csv.append(i).append(",\"").append(i % 2 == 0 ? IPHONE : DESKTOP).append("\"\n");
		}
		// The first batch's output is more than a pipe holds.
		assertEquals(5001, results(lookup(STUBS + "/wurfld", csv.toString(), "brand_name", "model_name", "device_os", "mobile_browser")));
	}

	@Test
	public void reportsConfigErrorsAndLookupFailures() throws Exception {
		final String csv = "id,ua\n1,\"" + IPHONE + "\"\n";

		assertTrue(lookup("", csv, "brand_name").contains("Error: Please provide WurfldPath in the Config.properties\n"));
		assertTrue(lookup(folder.getRoot() + "/wurfld", csv, "brand_name").contains("ERROR:java.lang.Exception:  wurfld file does not exist !!\n"));
		// wurfld-cli fails on a capability the server does not know: the batch prints no result.
		assertFalse(lookup(STUBS + "/wurfld", csv, "no_such_capability").contains("'ua': "));
	}
}
