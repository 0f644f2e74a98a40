/*
 * Entry point that checks the running Java version, parses the command line and, if parsing
 * succeeds, hands it to JobHandler to run the chosen action.
 */
package com.draralin.analytics.reportingservice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) {

		// The result is ignored, so an old or unknown version only logs a warning.
		validateJavaVersion();

		CmdLineHandler cmdLine = new CmdLineHandler();

		// A false result ends the program without running any action.
		if (!cmdLine.parseArgs(args)) {
			return;
		}

		JobHandler jobHandler = new JobHandler();

		jobHandler.execute(cmdLine);

	}

	private static boolean validateJavaVersion() {
		String version = System.getProperty("java.version");
		// "1.8.0_171" gives groups 1, 8 and 171 and passes, and "11.0.2" passes on its major
		// number. "1.8.0" has no group 5, so the parse throws and the unknown-version warning
		// follows.
		Pattern p = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(_(\\d{3}).*)?");
		Matcher m = p.matcher(version == null ? "" : version);

		if (m.find()) {
			try {
				int major = Integer.parseInt(m.group(1));
				if (major >= 9) {
					// Java 9 and above are always fine
					return true;
				} else if (major == 1) {
					major = Integer.parseInt(m.group(2));
					int minor = Integer.parseInt(m.group(5));
					if (major == 8 && minor >= 161) {
						return true;
					} else {
						logger.info(
								"Warning: Upgrade to Java Version 8u161 or above, current version is {}. With Java version under 8u161, Java Cryptography Extension (JCE) "
										+ "jurisdiction policy limits the maximum encrypt key length to 128 bits. While AWS S3 SDK requires 256 bits.",
								version);
						return false;
					}
				}
			} catch (NumberFormatException e) {
				// ignore
			}
		}

		logger.info("Warning: Not able to detect java version. It should be not less than 8u161");
		return true;
	}

}
