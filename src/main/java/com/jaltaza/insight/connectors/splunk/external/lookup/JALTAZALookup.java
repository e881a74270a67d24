/*
 * Looks up device capabilities for a set of user-agent strings by driving an external lookup
 * server and its command-line client. main reads a CSV file whose path and user-agent column come
 * from the arguments. It then checks executable paths taken from an INI section chosen by
 * operating system, fills the static command, host, port and folder fields, and hands batches of
 * agents to threads. Each thread calls getDeviceId, which is synchronized on the class: it starts
 * the server through startServer if checkServerRunning fails, waits until checkCliStatusRunning
 * sees no client running, and pipes the agents to one client process. Each thread then prints one
 * line per agent, pairing capability names with the tab-separated values. The threads read the
 * static fields, so main must set them before starting any thread.
 */
package com.jaltaza.insight.connectors.splunk.external.lookup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.ini4j.Ini;
import org.ini4j.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JALTAZALookup {

	private static final Logger logger = LoggerFactory.getLogger(JALTAZALookup.class);

	/**
	 * Fallbacks apply only when the server section has the key with an empty value; when the key
	 * is missing, serverIp or serverport is left unset.
	 */
	static final String DEFAULT_SERVER_IP = "127.0.0.1";
	static final String DEFAULT_SERVER_PORT = "13827";

	/**
	 * Resolved against the working directory in main, like the log4j file.
	 */
	static final String config_file_name = "config.properties";
	/**
	 * Maximum agents per batch, and so per client process; 12001 rows give batches of 5000, 5000
	 * and 2001.
	 */
	static final int DEFAULT_THRESHOLD_LIMIT = 5000;

	/**
	 * The command strings, host, port and folder below are written by main and later read by every
	 * batch thread, so they must be set before the first thread starts.
	 */
	static String wurfldServerCmd;
	static String statusCheckCommand;
	static String wurfldCliCmd;
	/**
	 * One of mac, windows or linux after getOsType; it also names the INI section read for the
	 * executable paths.
	 */
	public static String osType;
	static String serverIp;
	static String serverport;

	/**
	 * Passed to System.exit when config values are empty, so those exits report status 0.
	 */
	static final int SUCCESS = 0;
	static String base_folder;
	private static String wurfldConfigFilePath;

	/**
	 * Expects args[0] as the CSV path, args[1] as the header name holding the agents, and any
	 * further arguments as capability names; fewer than two arguments throw an index error that
	 * the catch below prints as ERROR.
	 */
	public static synchronized void main(final String[] args) {

		final String currentDir = System.getProperty("user.dir");
		// Logging is configured from the working directory before the first log call, so every
		// message below uses that setup.
		PropertyConfigurator.configure(currentDir + File.separator + "log4j_lookup.properties");

		logger.info("log4j.properties file location : " + currentDir + File.separator + "log4j_lookup.properties");
		logger.info("JALTAZAInSightSplunk Main Method is invoked ");
		logger.info("args are vaildated ");

		final List<String> headers = new ArrayList<String>();

		try {

			final String tempUAFile = args[0];

			final String useragentfield = args[1];

			String allCapabilities = "";
			// Capabilities are joined with ", ". For example, brand_name model_name becomes
			// "brand_name, model_name". Output labels later come from splitting this string on
			// commas and whitespace.
			for (int i = 2; i < args.length; i++) {
				if (allCapabilities == "") {
					allCapabilities = args[i];
				} else {
					allCapabilities = allCapabilities + ", " + args[i];
				}
			}

			logger.info("tempUAFile : " + tempUAFile);
			logger.info("UserAgent Field : " + useragentfield);
			logger.info("All Capabilities : \t" + allCapabilities);

			// Must run before the section lookup, which lowercases osType.
			getOsType();

			final String configFileName = currentDir + File.separator + config_file_name;
			final FileReader configReader = new FileReader(configFileName);
			final Ini ini = new Ini(configReader);
			configReader.close();

			// A config without a section for this OS yields null here, so the next log line throws
			// and the catch reports it.
			final Profile.Section sectionOS = ini.get(osType.toLowerCase());

			logger.info("ostype: " + osType);
			logger.info(sectionOS.toString());
			logger.info(sectionOS.keySet().toString());

			// Stays empty when the key is absent; the base folder then becomes "." and the server
			// command begins with the -c option.
			String WurfldFilePath = "";
			if (sectionOS.containsKey("wurfldpath")) {
				WurfldFilePath = sectionOS.get("wurfldpath");
				// An empty value stops the whole program with status 0 instead of throwing.
				if ((null == WurfldFilePath) || StringUtils.isEmpty(WurfldFilePath)) {
					System.out.println("Error: Please provide WurfldPath in the Config.properties");
					System.exit(SUCCESS);

				} else {

					// Quotes are removed only for these file checks; the quoted path itself is
					// kept and goes into the shell command built by setWurfldCmd.
					final File f = new File(WurfldFilePath.replaceAll("\"", ""));
					if (!f.exists()) {
						throw new Exception(" wurfld file does not exist !!");
					}
					if (!f.canExecute()) {
						throw new Exception(" Given wurfld file is not an executable file !!");
					}
					// The file name must match the OS: wurfld.exe on windows, wurfld on linux or
					// mac. For example, a file named wurfld on windows is rejected.
					if (!((f.getName().equals("wurfld.exe")) && (osType.equalsIgnoreCase("windows")))
							&& !((f.getName().equals("wurfld")) && (osType.equalsIgnoreCase("linux")))
							&& !((f.getName().equals("wurfld")) && (osType.equalsIgnoreCase("mac")))) {
						throw new Exception(" Provide only wurfld executable file for wurfldFilePath Property");
					}
				}

			}

			String WurfldCliFilePath = "";

			if (sectionOS.containsKey("wurfldclipath")) {
				WurfldCliFilePath = sectionOS.get("wurfldclipath");
				if ((null == WurfldCliFilePath) || StringUtils.isEmpty(WurfldCliFilePath)) {
					System.out.println("Error: Please provide WurfldcliPath in the Config.properties");
					System.exit(SUCCESS);
				} else {
					// Same checks as for the server executable, with the names wurfld-cli.exe and
					// wurfld-cli.
					final File f = new File(WurfldCliFilePath.replaceAll("\"", ""));
					if (!f.exists()) {
						throw new Exception(" wurfld-cli file does not exist !!");
					}
					if (!f.canExecute()) {
						throw new Exception(" Given wurfld-cli file is not an executable file !!");
					}
					if (!((f.getName().equals("wurfld-cli.exe")) && (osType.equalsIgnoreCase("windows")))
							&& !((f.getName().equals("wurfld-cli")) && (osType.equalsIgnoreCase("linux")))
							&& !((f.getName().equals("wurfld-cli")) && (osType.equalsIgnoreCase("mac")))) {
						throw new Exception(" Provide only wurfld-cli executable file for WurfldcliPath Property");
					}
				}
			}

			String TestConfigFilePath = "";
			if (sectionOS.containsKey("wurfldconfigfilepath")) {
				TestConfigFilePath = sectionOS.get("wurfldconfigfilepath");
				if ((null == TestConfigFilePath) || StringUtils.isEmpty(TestConfigFilePath)) {
					System.out.println("Error: Please provide WurflconfigFilePath in the Config.properties");
					System.exit(SUCCESS);
				} else {
					// The config file is checked for existence and name but not for execute
					// permission.
					final File f = new File(TestConfigFilePath.replaceAll("\"", ""));
					if (!f.exists()) {
						throw new Exception(" wurfld config file does not exist !!");
					}
					// Windows expects wurfld-test-windows.conf; linux and mac expect wurfld.conf.
					if (!((f.getName().equals("wurfld-test-windows.conf")) && (osType.equalsIgnoreCase("windows")))
							&& !((f.getName().equals("wurfld.conf")) && (osType.equalsIgnoreCase("linux")))
							&& !((f.getName().equals("wurfld.conf")) && (osType.equalsIgnoreCase("mac")))) {
						throw new Exception(" Given file is not a proper config file ");
					}
					wurfldConfigFilePath = TestConfigFilePath;
				}
			}

			// The base folder is the parent of the server executable, or the working directory when
			// the path has none. The server process is started with it as its working directory.
			final File file = new File(WurfldFilePath);
			final String WurfldBaseFolder = StringUtils.defaultString(file.getParent(), ".");

			// ProcessBuilder.directory takes the path literally, so quotes are stripped. For a
			// configured path /opt/w/wurfld written in quotes, the parent keeps the leading quote
			// and this step leaves /opt/w.
			base_folder = WurfldBaseFolder.replaceAll("\"", "");
			logger.info(base_folder);

			// A missing server section yields null, and the next check throws into the catch
			// below.
			final Profile.Section sectionServer = ini.get("server");

			if (sectionServer.containsKey("serverip")) {
				serverIp = sectionServer.get("serverip");
				if ((null == serverIp) || StringUtils.isEmpty(serverIp)) {
					System.out.println("INFO: Server IP Not Provided...Hence Proceeding with Default Server IP [" + DEFAULT_SERVER_IP + "]");
					serverIp = DEFAULT_SERVER_IP;
				} else {
					// The value is trimmed only after the emptiness check, so a value of spaces
					// ends up as an empty host.
					serverIp = serverIp.trim();

				}
			}
			if (sectionServer.containsKey("serverport")) {
				serverport = sectionServer.get("serverport");
				// Same handling as the host; the port is kept as text and only joined into
				// host:port strings.
				if ((null == serverport) || (serverport.length() == 0)) {		
					System.out.println("INFO: Server Port Not Provided...Hence Proceeding with Default Server Port [" + DEFAULT_SERVER_PORT + "]");
					serverport = DEFAULT_SERVER_PORT;
				} else {
					serverport = serverport.trim();
				}
			}

			final List<Map<String, String>> csvData = new ArrayList<Map<String, String>>();

			// FileUtils.readLines without a charset decodes with the platform default. Every line
			// is kept, so a blank line becomes a row whose columns are all empty.
			final List<String> inputstreamdata = FileUtils.readLines(new File(tempUAFile));

			logger.info(" Input Data1:\n" + inputstreamdata);

			logger.info(" Input Data is Splited and iterating Data");

			for (int i = 0; i < inputstreamdata.size(); i++) {
				final String row = inputstreamdata.get(i);
				String[] columns;
				logger.info("row:\t" + row);

				logger.info("Spliting to columns Now");
				if (i == 0) {
					logger.info("This is a headers row");
					// Header names are split on every comma, without the quote handling used for
					// data rows.
					columns = row.split(",");
					for (final String col : columns) {
						headers.add(col);
					}
					logger.info("Headers: \t" + headers);

				}

				else {
					// split on commas that are not inside double quotes
					columns = row.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
					// Each row maps header to column by position; missing columns become empty and
					// extra ones are dropped. String.split also drops trailing empty fields, so
					// with headers a,b,c the row x,, gives a=x with b and c empty. Quoted values
					// keep their quotes here; getDeviceId strips them from agents.
					final Map<String, String> csvCols = new HashMap<String, String>();
					for (int j = 0; j < headers.size(); j++) {
						if (columns.length > j) {
							csvCols.put(headers.get(j), columns[j]);
						} else {
							csvCols.put(headers.get(j), "");
						}
					}
					// Keys are header names, so with a repeated header the later column wins.
					csvData.add(csvCols);
					logger.info("Cols: \t" + csvCols);
				}

			}
			logger.info("Final Data For Input : ");
			logger.info(csvData.toString());

			logger.info("os type: " + osType + "\t Uas Count" + csvData.size());
			final List<String> wurfldCmdList = setWurfldCmd(WurfldFilePath, WurfldCliFilePath, TestConfigFilePath);
			wurfldServerCmd = wurfldCmdList.get(0);
			statusCheckCommand = wurfldCmdList.get(1) + " -h " + serverIp + ":" + serverport + " -p";
			wurfldCliCmd = wurfldCmdList.get(2);

			final ArrayList<ArrayList<String>> allUserAgents = new ArrayList<ArrayList<String>>();
			ArrayList<String> userAgents = new ArrayList<String>();

			// group user agents into batches of DEFAULT_THRESHOLD_LIMIT
			for (final Map<String, String> mp : csvData) {
				// A full batch is closed before the next add, so the 5001st agent starts the
				// second batch.
				if (userAgents.size() == DEFAULT_THRESHOLD_LIMIT) {
					allUserAgents.add(userAgents);
					userAgents = new ArrayList<String>();
				}
				// If the named column is not a header, get returns null, and that batch fails
				// later when getDeviceId reads the agent's length.
				userAgents.add(mp.get(useragentfield));
			}
			// The last, partial batch is added here; an input with only a header row creates no
			// batch and no thread.
			if (userAgents.size() != 0) {
				allUserAgents.add(userAgents);
			}

			// Threads are not joined, so main logs Done and returns while batches still run, and
			// the JVM stays up until they finish. Because getDeviceId is synchronized, batches
			// query the client one at a time, in whatever order the threads get the lock.
			for (final ArrayList<String> batch : allUserAgents) {
				final Thread t = new JALTAZAThreadClass(batch, allCapabilities, useragentfield);
				t.start();
			}

			logger.info("Done:");
		} catch (final Exception e) {
			logger.error("Exception :" + Arrays.asList(e.getStackTrace()));
			logger.error("ERROR:" + e);
			System.out.println("ERROR:" + e);
		} finally {
			logger.info("JALTAZALookup is Done ");
		}
	}

	/**
	 * One thread per batch; it holds its agents, the joined capability string and the agent column
	 * name, and prints one line per agent.
	 */
	public static class JALTAZAThreadClass extends Thread {

		ArrayList<String> userAgents = null;
		String allCapabilities = null;
		String useragentfield = null;

		public JALTAZAThreadClass(final ArrayList<String> userAgents, final String allCapabilities, final String useragentfield) {
			this.userAgents = userAgents;
			this.allCapabilities = allCapabilities;
			this.useragentfield = useragentfield;
		}

		@Override
		public void run() {
			try {
				// Line j of the cli output is matched to agent j. If there are fewer lines,
				// indexing throws and the rest of the batch is reported as an error.
				final ArrayList<String> deviceIds = getDeviceId(userAgents, allCapabilities);
				// Labels are split the same way buildCliArgs splits its arguments, but keep their
				// original case. Field i of each output line is labelled capabilities[i], so a
				// line with more fields than labels throws and ends the batch.
				final String[] capabilities = allCapabilities.trim().split("[,\\s]+");
				for (int j = 0; j < userAgents.size(); j++) {
					logger.info("useragent : " + userAgents.get(j));
					logger.info("output Data:" + deviceIds.get(j));
					final String agent = userAgents.get(j).trim();
					final StringBuffer op = new StringBuffer();
					// Each output line starts with the quoted column name and the trimmed,
					// unquoted agent.
					op.append("'" + useragentfield + "'" + ": " + agent);

					// The -1 limit keeps trailing empty fields: a line of a, tab, tab, b, tab
					// gives four fields: a, empty, b, empty.
					final String[] opWithCapabilities = deviceIds.get(j).split("\t", -1);
					for (int i = 0; i < opWithCapabilities.length; i++) {
						logger.info(opWithCapabilities[i] + " is the " + i + " th capability");
						// Empty values are printed as the text null.
						if (opWithCapabilities[i].equals("") || (opWithCapabilities.length == 0)) {
							opWithCapabilities[i] = "null";
						}
						// Values holding a single quote are wrapped in double quotes. With label
						// model, a value O'X gives , 'model': "O'X", while X1 gives , 'model':
						// 'X1'.
						if (opWithCapabilities[i].contains("'")) {
							op.append(", '" + capabilities[i] + "': \"" + opWithCapabilities[i] + "\"");
						} else {
							op.append(", '" + capabilities[i] + "': '" + opWithCapabilities[i] + "'");

						}
					}

					// Printing happens outside the class lock, so lines from different batches may
					// interleave on standard output.
					System.out.println(op.toString());
					logger.info("op  : " + op.toString());
				}
			} catch (final Exception e) {
				logger.error("Exception :" + e);
				System.out.println("ERROR:" + e);
			}
		}
	}

	/**
	 * checkServerRunning
	 * 
	 * @param serverStatusCheckCommand
	 * @param isLinux
	 * @return boolean status
	 */
	public static boolean checkServerRunning(final String serverStatusCheckCommand, final boolean isLinux) {

		// Runs the given command through sh -c or cmd.exe /c. Only the first line of the error
		// stream is checked. If no line arrives, the result is false.
		logger.info("checkServerRunning method is invoked");
		String pidInfo = "";
		Process p = null;
		boolean status = false;
		BufferedReader input = null;

		try {
			// isLinux chooses the shell; startServer passes true for both linux and mac.
			if (isLinux) {
				final ProcessBuilder processbuilder = new ProcessBuilder("sh", "-c", serverStatusCheckCommand);
				p = processbuilder.start();
				if (p != null) {
					input = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					// The status reply is looked for on standard error, and a first line
					// containing SUCCESS counts as running.
					if ((pidInfo = input.readLine()) != null) {
						if (pidInfo.contains("SUCCESS")) {
							status = true;
						} else {
							status = false;
						}
					}
				}
			} else {
				final ProcessBuilder processbuilder = new ProcessBuilder("cmd.exe", "/c", serverStatusCheckCommand);
				p = processbuilder.start();
				if (p != null) {
					input = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					if ((pidInfo = input.readLine()) != null) {
						if (pidInfo.contains("SUCCESS")) {
							status = true;
						} else {
							status = false;
						}
					}
				}
			}

		} catch (final Exception e) {
			// Failures to start or read the process are logged and give false, which makes
			// startServer try to start the server.
			logger.error("Exception occured in checkServerRunning method " + e);
		} finally {

			try {
				if (input != null) {
					input.close();
				}
			} catch (final IOException ie) {
				logger.error("Exception occured while closing errorStream " + ie);
			} catch (final Exception e) {
				logger.error("Exception occured in checkServerRunning method " + e);
			}
			if (p != null) {
				// The status process is destroyed once its first line is read, without waiting for
				// it to exit.
				p.destroy();
			}
		}

		logger.info(" status of checkserver is " + status);
		return status;

	}

	/**
	 * When the status check fails, starts the server command in base_folder. It then polls the
	 * status check up to 500 times on linux or mac and 200 times otherwise, with no pause between
	 * polls; each poll starts a new status process. If the server never reports SUCCESS, or
	 * anything else fails, an Exception carrying the original message is thrown.
	 */
	public static void startServer(final String wurfldServerCmd, final String statusCheckCommand) throws Exception {

		BufferedReader stdError = null;
		logger.info("statusCheckCommand " + statusCheckCommand);
		logger.info("wurfldServerCmd " + wurfldServerCmd);

		try {
			if (osType.equalsIgnoreCase("linux") || osType.equalsIgnoreCase("mac")) {
				if (!checkServerRunning(statusCheckCommand, true)) {
					int i = 0;
					final ProcessBuilder pb = new ProcessBuilder("sh", "-c", wurfldServerCmd);
					pb.directory(new File(base_folder));
					// The started process is not kept, so its output streams are never read on
					// this path.
					pb.start();
					logger.info(" server command is executed ");
					boolean exitstatus = false;
					while (true) {
						i++;
						if (checkServerRunning(statusCheckCommand, true)) {
							exitstatus = true;
							logger.info("server started");
							logger.info("exiting from the infinite loop");
							break;
						}
						if (i == 500) {
							break;
						}
					}

					if (!exitstatus) {

						throw new Exception("Please Check Wurfld Server existance in the basefolder specified");

					}
				}
			} else {
				if (!checkServerRunning(statusCheckCommand, false)) {
					int i = 0;

					final ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", wurfldServerCmd);
					pb.directory(new File(base_folder));

					// The process is kept here so its error output can be logged if the server
					// never comes up.
					final Process p1 = pb.start();
					logger.info(" server command is executed ");
					boolean exitstatus = false;
					while (true) {
						i++;
						if (checkServerRunning(statusCheckCommand, false)) {
							exitstatus = true;
							logger.info("server started");
							logger.info("exiting from the infinite loop");
							break;
						}
						if (i == 200) {
							break;
						}
					}

					if (!exitstatus) {
						// Logs the server's error output until the "Jaltaza API version" line or the
						// end of the stream, then fails.
						stdError = new BufferedReader(new InputStreamReader(p1.getErrorStream()));
						// read any errors from the attempted command

						String s;
						while ((s = stdError.readLine()) != null) {
							logger.error("Error @ ProcessBuilder :: " + s);
							if (s.contains("Jaltaza API version")) {
								break;
							}
						}
						logger.error("wurfldserverCommand " + wurfldServerCmd);
						throw new Exception("Please Check Wurfld Server existance in the basefolder specified");
					}
				}
			}

		} catch (final Exception e) {
			logger.error("ERROR Occured while checking and starting server");
			logger.error(e.getMessage());
			// Every failure is rethrown as a plain Exception, so callers see only the message
			// text.
			throw new Exception(" error while starting server " + e.getMessage());
		} finally {
			try {
				if (stdError != null) {
					stdError.close();
				}
			} catch (final Exception e1) {
				logger.error(e1.getMessage());
				throw new Exception(" error while closing the bufferedReader " + e1.getMessage());
			}
		}
		return;
	}

	public static void getOsType() {

		// The mac test comes first. A name containing win, as in windows 10, sets windows, and
		// names with nix, nux or aix set linux. Other names, sunos included, leave osType as it
		// was, which is null before any assignment.
		final String OS = System.getProperty("os.name").toLowerCase();

		if (OS.indexOf("mac") >= 0) {
			osType = "mac";
		} else if (OS.indexOf("win") >= 0) {
			osType = "windows";
		} else if ((OS.indexOf("nix") >= 0) || (OS.indexOf("nux") >= 0) || (OS.indexOf("aix") >= 0)) {
			osType = "linux";
		} else if (OS.indexOf("sunos") >= 0) {
		}

	}

	/**
	 * @param WurfldFilePath
	 * @param WurfldCliFilePath
	 * @param TestConfigFilePath
	 * @return server command, cli command for status check, cli command
	 */
	public static List<String> setWurfldCmd(final String WurfldFilePath, final String WurfldCliFilePath, final String TestConfigFilePath) {
		// Returns the server command at index 0, and the cli path plus a trailing space at 1 and
		// 2, which main extends. For paths /a/wurfld and /a/wurfld.conf, index 0 is /a/wurfld -c
		// /a/wurfld.conf.
		final List<String> wurfldCmdList = new ArrayList<String>();

		wurfldCmdList.add(WurfldFilePath + " -c " + TestConfigFilePath);
		wurfldCmdList.add(WurfldCliFilePath + " ");
		wurfldCmdList.add(WurfldCliFilePath + " ");

		return wurfldCmdList;
	}

	/**
	 * checkCliStatusRunning
	 * 
	 * @param isLinux
	 * @return boolean status
	 */
	public static boolean checkCliStatusRunning(final boolean isLinux) {

		logger.info("checkCliRunning method is invoked");
		final StringBuffer pidInfo = new StringBuffer();
		String statusCheckCommand = "";
		Process p = null;
		boolean status = false;
		String line = "";
		BufferedReader input = null;

		try {
			if (isLinux) {
				// grep -c prints how many ps lines name the client after grep itself is dropped. A
				// first line of 0 means none is running and any other count means running; no
				// output leaves the result false.
				statusCheckCommand = "ps x |grep -v grep |grep -c wurfld-cli";
				p = Runtime.getRuntime().exec(new String[] { "sh", "-c", statusCheckCommand });
				if (p != null) {
					input = new BufferedReader(new InputStreamReader(p.getInputStream()));

					if ((line = input.readLine()) != null) {
						if (line.equalsIgnoreCase("0")) {
							status = false;
						} else {
							status = true;
						}
					}
				}
			}

			else {
				// On the other branch, tasklist from the windir folder lists all tasks; every line
				// is joined and the text is searched for the client executable name.
				p = Runtime.getRuntime().exec(System.getenv("windir") + File.separator + "system32" + File.separator + "tasklist.exe");
				if (p != null) {
					input = new BufferedReader(new InputStreamReader(p.getInputStream()));
					while ((line = input.readLine()) != null) {
						pidInfo.append(line);
					}
					if (pidInfo.toString().contains("wurfld-cli.exe")) {
						status = true;
					} else {
						status = false;
					}

				}

			}

		} catch (final Exception e) {
			// Errors leave the status false, so getDeviceId then starts its own client.
			logger.error("Exception occured in checkServerRunning method " + e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (final Exception e) {
				logger.error("Error While closing BufferedReader at checkCliStatusRunning " + e.getMessage());
			}
			if (p != null) {
				p.destroy();
			}
		}

		logger.info(" status of checkCliRunning is " + status);
		return status;

	}

	private static List<String> buildCliArgs(final String capabilities) {
		// Arguments are passed as separate elements with no shell, so quotes are removed from the
		// path. Capabilities are lowercased and split on commas and whitespace, and empty pieces are
		// skipped. For example, " Brand_Name,  model_name" gives brand_name and model_name.
		final List<String> cmd = new ArrayList<String>();
		cmd.add(wurfldCliCmd.trim().replaceAll("\"", ""));
		cmd.add("-h");
		cmd.add(serverIp + ":" + serverport);
		cmd.add("-m");
		cmd.add("ua");
		for (final String cap : capabilities.toLowerCase().trim().split("[,\\s]+")) {
			if (!cap.isEmpty()) {
				cmd.add(cap);
			}
		}
		return cmd;
	}

	/**
	 * @param userAgents
	 * @param capabilities
	 * @return one wurfld-cli output line per user agent
	 * @throws Exception
	 */
	public static synchronized ArrayList<String> getDeviceId(final ArrayList<String> userAgents, final String capabilities) throws Exception {
		// Runs under the class lock, so batches in this JVM call startServer and the client one at
		// a time; the process check below also sees clients started from elsewhere.
		startServer(wurfldServerCmd, statusCheckCommand);
		Process proc;

		logger.info("Get Device Id method is invoked");

		final ArrayList<String> deviceId = new ArrayList<String>();
		String error = "";

		// This string is only logged; the process is started from jaltazaCliArgs.
		final String jaltazaCliCommand = wurfldCliCmd + " -h " + serverIp + ":" + serverport + " -m ua " + capabilities.toLowerCase();
		// ProcessBuilder runs this argument list, not the string above, so no shell parses the
		// capabilities.
		final List<String> jaltazaCliArgs = buildCliArgs(capabilities);
		logger.info("wurfldCliCommand " + jaltazaCliCommand);
		final StringBuffer inputUas = new StringBuffer();
		try {

			// wait until no other wurfld-cli process is running
			while (true) {
				// Each pass starts a new ps or tasklist process and repeats without pause or limit
				// until no client is seen.
				if (osType.equalsIgnoreCase("linux") || osType.equalsIgnoreCase("mac")) {
					if (checkCliStatusRunning(true)) {
						logger.error("Already running so waiting");
					} else {
						// Both branches start the same argument list; the OS only decides which
						// running check is used.
						final ProcessBuilder processbuilder = new ProcessBuilder(jaltazaCliArgs);
						proc = processbuilder.start();
						break;
					}
				} else {
					if (checkCliStatusRunning(false)) {
						logger.error("Already running so waiting");
					} else {
						final ProcessBuilder processbuilder = new ProcessBuilder(jaltazaCliArgs);
						proc = processbuilder.start();
						break;
					}

				}

			}

			for (String ua : userAgents) {

				// CSV quotes around an agent are removed here. An agent without them, or an empty one,
				// is passed as it is.
				if ((ua.length() > 1) && ua.startsWith("\"") && ua.endsWith("\"")) {
					ua = ua.substring(1, ua.length() - 1);
				}

				// Agents are sent one per line, in batch order, which is the order run expects the
				// output lines in.
				inputUas.append(ua + "\n");
			}

			// The agents are written from a thread of their own while this one reads the output, so a
			// cli that answers as it reads never waits on a full output pipe.
			final FutureTask<Void> writing = new FutureTask<Void>(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					OutputStream os = null;
					OutputStreamWriter osw = null;
					BufferedWriter writer = null;

					try {
						os = proc.getOutputStream();

						osw = new OutputStreamWriter(os);
						// The buffer holds 1024 chars per agent, 5,120,000 for a full batch.
						// Closing the writer in finally also closes the client's input, which ends
						// its input and lets its output reach end of stream.
						writer = new BufferedWriter(osw, 1024 * userAgents.size());
						writer.write(inputUas.toString());

						logger.info(inputUas.toString());
						writer.flush();

					} catch (final IOException ie) {
						throw ie;

					} catch (final Exception e) {
						throw e;
					} finally {
						try {
							if (writer != null) {
								writer.close();
							}
							if (osw != null) {
								osw.close();
							}
							if (os != null) {
								os.close();
							}
						} catch (final Exception e) {
							throw e;
						}
					}
					return null;
				}
			});
			new Thread(writing).start();

			// Get BufferedReaders for the process's stdout and stderr:

			BufferedReader stdInput = null;
			BufferedReader stdError = null;
			try {
				// Standard output is read to its end before standard error is read, and each
				// output line becomes one entry in the order the client wrote it.
				stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

				String s = null;
				while ((s = stdInput.readLine()) != null) {
					logger.info("S = <" + s + ">");
					deviceId.add(s);

				}
				logger.info(deviceId.toString());
				// read any errors from the attempted command
				while ((s = stdError.readLine()) != null) {

					// Error lines are joined with newlines into one message.
					if (error.equals("")) {
						error = s;
					} else {
						error = error + "\n" + s;
					}
					logger.error("Error is <" + s + ">");
				}

				// With no output lines, the stderr text, which may be empty, becomes the exception
				// message.
				if (deviceId.size() == 0) {
					logger.error("Device Id Not Generated");
					logger.error("uas: \t" + inputUas.toString());
					logger.error("Error :: " + error);
					throw new Exception(error);

				}

			} catch (final IOException e) {
				throw e;
			} catch (final Exception e) {
				throw e;
			} finally {
				try {
					if (stdInput != null) {
						stdInput.close();
					}
					if (stdError != null) {
						stdError.close();
					}

				} catch (final Exception e) {
					throw e;
				}
			}

			// Waits for the writer after all output is read. A write failure surfaces here wrapped
			// in ExecutionException and skips the destroy below.
			writing.get();
			proc.destroy();

		} catch (final IOException e) {
			// Input and output failures log the agents sent and the full stack trace, then are
			// rethrown unchanged.
			logger.error("ERROR: Error while starting the jaltaza server...." + e);

			final StackTraceElement[] stackTrace = e.getStackTrace();
			// This frame is the place the error was thrown.
			final int lineNumber = stackTrace[0].getLineNumber();
			logger.error("ERROR: Occured at line : " + lineNumber);

			final StringBuffer stacktrace = new StringBuffer();
			for (int i = 0; i < stackTrace.length; i++) {
				stacktrace.append("\n" + stackTrace[i]);
			}
			logger.error("UAS for pipe end : \n" + inputUas);
			logger.error("stacktrace : \n\n " + stacktrace.toString() + "\n\n");
			throw e;

		} catch (final Exception e) {

			// Other failures, such as an empty result or a writer failure, are logged by message
			// and rethrown to the batch thread.
			logger.error(e.getMessage());

			throw e;
		}
		return deviceId;
	}
}
