/*
 * Turns a command line of the form "ReportType Action options" into a map of long option names to
 * values, for the RUN, QUERY and GET jobs. The constructor builds one Apache Commons CLI option
 * set per job. parseArgs checks the first two words, parses the whole array against that job's
 * option set, then prompts on the system console for missing credentials and job values. Callers
 * need parseArgs to return true before the getters are meaningful. A bad word, a parse error, a
 * help request or a missing console is logged and gives false.
 */
package com.draralin.analytics.reportingservice;

import java.io.Console;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdLineHandler {

	private static final Logger logger = LoggerFactory.getLogger(CmdLineHandler.class);

	/**
	 * Compared after upper-casing, so "rts28" is accepted as RTS28.
	 */
	private static final List<String> reportTypesToSupport = Arrays.asList("RTS28", "FITCA", "RTS27");
	private static final String RUN = "RUN";
	private static final String QUERY = "QUERY";
	private static final String GET = "GET";
	/**
	 * These are also the keys of mapOfOptions, so a valid cmdJob always finds its option set.
	 */
	private static final List<String> jobsToSupport = Arrays.asList(RUN, QUERY, GET);

	/**
	 * Long option names double as keys in mapOfArgKeyValues, so getOptionValue("username") returns
	 * the -u value or the prompted one.
	 */
	private static final String USER = "username";
	private static final String PWD = "password";

	private static final String START = "start";
	private static final String REPORT = "report";
	private static final String CLASS = "class";
	private static final String KEY = "key";
	private static final String END = "end";
	private static final String FIRM = "firm";
	private static final String DATA = "data";
	private static final String EMAIL = "email";

	/**
	 * printUsage also uses these keys to choose between per-job help and the general usage text.
	 */
	private final Map<String, Options> mapOfOptions = new HashMap<>();

	/**
	 * Holds only the options given on the command line, plus whatever the credential and job steps
	 * add; it is cleared at the start of each parse.
	 */
	private final Map<String, String> mapOfArgKeyValues = new HashMap<>();

	private String reportType;

	private String cmdJob;

	public CmdLineHandler() {

		// These Option instances are added to more than one job's set, so a change here affects
		// every job that uses them.
		Option userOption = new Option("u", USER, true, "AAA user name");
		Option pwdOption = new Option("p", PWD, true, "AAA password");
		Option jobOption = new Option("j", "job", true, "the job id");
		Option helpOption = new Option("h", "help", false, "show help message and exit");

		for (String action : jobsToSupport) {
			Options opt = new Options();

			if (action.equals(RUN)) {
				// start, end, firm and class are optional here; parseRunJobArgs later stores ""
				// for any that are absent.
				opt.addOption(userOption)
						.addOption(pwdOption)
						.addOption("d", DATA, true, "local data directory path which contain files of client raw data")
						.addOption("k", KEY, true, "the key used to encrypt data")
						.addOption("s", START, true, "start date, default <previousYear>-01-01")
						.addOption("e", END, true, "end date, default <previousYear>-12-31")
						.addOption("f", FIRM, true, "firm entity id, default ALL firms")
						.addOption("c", CLASS, true, "permId of CoFI, default ALL CoFIs")
						.addOption("m", EMAIL, true, "the email address for notification. Default to use the username")
						.addOption(helpOption);
			} else if (action.equals(GET)) {
				// GET reuses the short flag -k as RUN does, but here it carries the decryption
				// key.
				opt.addOption(userOption)
						.addOption(pwdOption)
						.addOption(jobOption)
						.addOption("r", REPORT, true, "local directory path to store reports downloaded")
						.addOption("k", KEY, true, "the key used to decrypt reports, must be same as "
								+ "to the key you used to run job")
						.addOption(helpOption);
			} else if (action.equals(QUERY)) {
				opt.addOption(userOption)
						.addOption(pwdOption)
						.addOption(jobOption)
						.addOption(helpOption);
			} else {
				continue;
			}

			mapOfOptions.put(action, opt);
		}
	}

	/**
	 * The steps must run in this order: validateRequiredArgs sets cmdJob, parseOriginArgs uses it
	 * to pick the option set and fill the map, and the later steps read and extend that map. The
	 * first failing step ends the parse with false.
	 */
	public boolean parseArgs(String[] args) {
		if (!validateRequiredArgs(args)) {
			return false;
		}

		if (!parseOriginArgs(args)) {
			return false;
		}

		if (!allowUserInputCredentialArgs()) {
			return false;
		}

		// The true start only matters if no branch matches, which validation rules out because
		// cmdJob must be one of the three jobs.
		Boolean parseResult = true;
		if (cmdJob.equals(RUN)) {
			parseResult = parseRunJobArgs();
		} else if (cmdJob.equals(QUERY)) {
			parseResult = parseQueryJobArgs();
		} else if (cmdJob.equals(GET)) {
			parseResult = parseDownloadJobArgs();
		}

		if (!parseResult)
			return false;

		return true;
	}

	private boolean validateRequiredArgs(String[] args) {

		// With fewer than two arguments, printUsage("") shows the general text because "" is not a
		// key of mapOfOptions.
		if (args.length < 2) {
			printUsage("");
			return false;
		}

		// validate report type, must in reportTypesToSupport
		reportType = args[0].toUpperCase();
		if (!reportTypesToSupport.contains(reportType)) {
			String errorString = String.format(
					"\"%s\" is not legal report type. Accepted values are: %s.%nType --help to view command help."
					, reportType, reportTypesToSupport);
			logger.info(errorString);
			return false;
		}

		// validate command Job type, must in jobsToSupport
		cmdJob = args[1].toUpperCase();
		if (!jobsToSupport.contains(cmdJob)) {
			String errorString = String.format(
					"\"%s\" is not legal Action type. Accepted values are: %s.%nType --help to view command help."
					, cmdJob, jobsToSupport);
			logger.info(errorString);
			return false;
		}

		return true;
	}

	/**
	 * The full array, including the two positional words, goes to DefaultParser; tokens like
	 * "RTS28" and "RUN" do not start with "-", so they are kept as leftover arguments and never
	 * read.
	 */
	private boolean parseOriginArgs(String[] args) {
		mapOfArgKeyValues.clear();

		Options actionOpts = mapOfOptions.get(cmdJob);
		CommandLineParser parser = new DefaultParser();
		CommandLine cmd;
		try {
			cmd = parser.parse(actionOpts, args);
		} catch (ParseException e) {
			logger.info("Fail to parse the command line arguments.");
			logger.error(e.getMessage());
			return false;
		}

		// Help wins over everything else: the job's option help is printed and false is returned,
		// so the caller stops without running anything.
		if (cmd.hasOption("h")) {
			printUsage(cmdJob);
			return false;
		}

		// Copies each option that was given, keyed by its long name; for example "-j 42" stores
		// "job" -> "42", and "--job 42" gives the same entry.
		for (Option opt : actionOpts.getOptions()) {
			if (cmd.hasOption(opt.getOpt())) {
				mapOfArgKeyValues.put(opt.getLongOpt(), cmd.getOptionValue(opt.getLongOpt()));
			}
		}

		return true;
	}

	private boolean allowUserInputCredentialArgs() {

		if (!mapOfArgKeyValues.containsKey(USER)) {

			Console console = getCommandLineConsole();
			if (console == null)
				return false;

			String username = null;
			while (StringUtils.isBlank(username)) {
				username = console.readLine("Enter your AAA user name: ");
			}
			mapOfArgKeyValues.put(USER, username);
		}

		if (!mapOfArgKeyValues.containsKey(PWD)) {

			Console console = getCommandLineConsole();
			if (console == null)
				return false;

			String password = null;

			while (StringUtils.isBlank(password)) {
				// readPassword does not echo the typed characters; the array is turned into a
				// String so it can sit in the shared map.
				char[] passwordArray = console.readPassword("Enter your AAA password: ");
				password = new String(passwordArray);
			}
			mapOfArgKeyValues.put(PWD, password);
		}

		return true;
	}

	/**
	 * Prompts for the data directory and the key when they are missing. It stores "" for start,
	 * end, firm and class so later lookups return "" rather than null, and takes email from the
	 * username.
	 */
	private boolean parseRunJobArgs() {

		if (!mapOfArgKeyValues.containsKey(DATA)) {
			Console console = getCommandLineConsole();
			if (console == null)
				return false;

			String dataPath = null;

			while (StringUtils.isBlank(dataPath)) {
				dataPath = console.readLine("Enter your data directory for upload: ");
			}

			mapOfArgKeyValues.put(DATA, dataPath);
		}

		if (!mapOfArgKeyValues.containsKey(KEY)) {
			Console console = getCommandLineConsole();
			if (console == null)
				return false;

			String key = null;

			while (StringUtils.isBlank(key)) {
				key = console.readLine("Enter an key for data encryption: ");
			}

			mapOfArgKeyValues.put(KEY, key);
		}

		if (!mapOfArgKeyValues.containsKey(START)) {
			mapOfArgKeyValues.put(START, "");
		}

		if (!mapOfArgKeyValues.containsKey(END)) {
			mapOfArgKeyValues.put(END, "");
		}

		if (!mapOfArgKeyValues.containsKey(FIRM)) {
			mapOfArgKeyValues.put(FIRM, "");
		}

		if (!mapOfArgKeyValues.containsKey(CLASS)) {
			mapOfArgKeyValues.put(CLASS, "");
		}

		if (!mapOfArgKeyValues.containsKey(EMAIL)) {
			// USER is always present here, because allowUserInputCredentialArgs ran before this
			// method and either stored it or returned false.
			mapOfArgKeyValues.put(EMAIL, mapOfArgKeyValues.get(USER));
		}

		return true;
	}

	private boolean parseQueryJobArgs() {

		// "job" is the long name of jobOption, written as a literal instead of a constant.
		if (!mapOfArgKeyValues.containsKey("job")) {
			Console console = getCommandLineConsole();
			if (console == null)
				return false;

			String jobId = null;

			while (StringUtils.isBlank(jobId)) {
				jobId = console.readLine("Enter an job id for query: ");
			}

			mapOfArgKeyValues.put("job", jobId);
		}

		return true;
	}

	/**
	 * Collects the job id, report directory and decryption key in that order, prompting for each
	 * one that is missing; if no console is available it returns false at the first missing value.
	 */
	private boolean parseDownloadJobArgs() {

		if (!mapOfArgKeyValues.containsKey("job")) {
			Console console = getCommandLineConsole();
			if (console == null)
				return false;

			String jobId = null;

			while (StringUtils.isBlank(jobId)) {
				jobId = console.readLine("Enter an job id for downloading: ");
			}

			mapOfArgKeyValues.put("job", jobId);
		}

		if (!mapOfArgKeyValues.containsKey(REPORT)) {
			Console console = getCommandLineConsole();
			if (console == null)
				return false;

			String reportPath = null;

			while (StringUtils.isBlank(reportPath)) {
				reportPath = console.readLine("Enter a directory to store reports: ");
			}

			mapOfArgKeyValues.put(REPORT, reportPath);
		}

		if (!mapOfArgKeyValues.containsKey(KEY)) {
			Console console = getCommandLineConsole();
			if (console == null)
				return false;

			String key = null;

			while (StringUtils.isBlank(key)) {
				key = console.readLine("Enter an key for data decryption: ");
			}

			mapOfArgKeyValues.put(KEY, key);
		}

		return true;
	}

	/**
	 * System.console() returns null when the JVM has no interactive console, for example when
	 * input or output is redirected; each caller then returns false.
	 */
	private Console getCommandLineConsole() {
		Console console = System.console();
		if (console == null) {
			logger.info("Couldn't get Console instance for user to input. Please make sure using correct command.");
		}

		return console;
	}

	private void printUsage(String action) {
		// A job name gets HelpFormatter output for that job's options; any other value gets the
		// fixed general usage text, logged at info level.
		if (mapOfOptions.containsKey(action)) {
			String cmdLineSyntax = "java -jar MiFID_Reporting.jar " + action
					+ " [...arguments...] [-h]";
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(cmdLineSyntax, mapOfOptions.get(action));
		} else {
			String usageText = "usage: java -jar MiFID_Reporting.jar ReportType Action [...arguments...] [-h]" + "\n"
					+ "   ReportType     one of strings: " + reportTypesToSupport
					+ ", should be the first argument " + "\n"
					+ "   Action         one of strings: " + jobsToSupport
					+ ", should be the second argument" + "\n"
					+ "   -u username, --username username   AAA user name(used for non-interactive mode),"+ "\n"
					+ "                                  if no user in the command, prompt to ask client type in AAA username follow the command" + "\n"
					+ "   -p password, --password  password   AAA password(used for non-interactive mode),"+ "\n"
					+ "                                  if no password in the command, prompt to ask client type in AAA password follow the command" + "\n"
					+ "   -h, --help     show this help message and exit" + "\n"
					+ "   " + "\n"
					+ "For examples:" + "\n"
					+ "  java -jar MiFID_Reporting.jar RTS28 RUN -u \"username\" -p \"password\" -d \"dataPath\" -k \"encryptKey\" -s \"2018-01-01\" -e \"2018-12-31\" -f \"firmEntity\" -c \"CoFI\"" + "\n"
					+ "  java -jar MiFID_Reporting.jar RTS28 QUERY -u \"username\" -p \"password\" -j \"jobId\"" + "\n"
					+ "  java -jar MiFID_Reporting.jar RTS28 GET -u \"username\" -p \"password\" -j \"jobId\" -r \"reportPath\" -k \"encryptKey\"" + "\n";

			logger.info(usageText);
		}
	}

	public String getReportType() {
		return reportType;
	}

	public String getCmdAction() {
		return cmdJob;
	}

	/**
	 * Returns null for any name that was never stored, such as the report option after a QUERY
	 * parse.
	 */
	public String getOptionValue(String optionName) {
		return mapOfArgKeyValues.get(optionName);
	}
}
