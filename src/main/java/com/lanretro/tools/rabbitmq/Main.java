package com.lanretro.tools.rabbitmq;

import com.lanretro.lib.crypto.CryptoTools;
import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.flex.FlexUtils;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Password change tool for RabbitMQ.
 */
public final class Main {
	/**
	 * Prevent instantiation of this class.
	 */
	private Main() {
	}

	/**
	 * The logger to use.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	/**
	 * Output an error message both to {@code stderr} and to the log.
	 * 
	 * @param message
	 *            the error message to write
	 */
	private static void outputError(String message) {
		System.err.println(message);
		logger.error(message);
	}

	/**
	 * Output an error message and an exception both to {@code stderr} and to
	 * the log.
	 * 
	 * @param message
	 *            the error message to write
	 * @param e
	 *            the exception that was thrown
	 */
	private static void outputError(String message, Exception e) {
		System.err.printf("%s: %s\n", message, e.getMessage()); //$NON-NLS-1$
		logger.error(message, e);
	}

	/**
	 * The SYMC_HOME environment variable identifies the directory in which
	 * services are installed.
	 */
	private static final String SYMC_HOME = "SYMC_HOME"; //$NON-NLS-1$

	/**
	 * Load the ICDX keys.
	 * 
	 * @throws IOException
	 *             if keys cannot be read
	 */
	private static void loadKeys() throws IOException {
		Properties props = System.getProperties();
		try (Reader reader = new FileReader("/etc/icdx/keys")) { //$NON-NLS-1$
			props.load(reader);
		}

		// This is set after loading, so a key of the same name in the keys file cannot override
		// it.
		props.setProperty("symc_icdx_use_properties", Boolean.TRUE.toString()); //$NON-NLS-1$
	}

	/**
	 * Load a JSON file.
	 * 
	 * @param path
	 *            the path to load from
	 * @return the deserialized JSON value
	 * @throws IOException
	 *             if the file cannot be read for any reason
	 */
	private static Map<String, Object> readConfiguration(Path path)
			throws IOException {
		byte[] bytes = Files.readAllBytes(path);
		Object raw = JsonParser.parse(bytes);
		if (raw == null) {
			throw new BadValueException(String.format(
					"Expected %s but got null", //$NON-NLS-1$
					FlexUtils.simpleClass(Map.class)));
		}
		if (raw instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) raw;
			return map;
		} else {
			// JSON that parses to anything but an object is rejected, and the message includes the
			// whole file text.
			throw new BadValueException(String.format(
					"Expected %s but got %s: %s", //$NON-NLS-1$
					FlexUtils.simpleClass(Map.class),
					FlexUtils.simpleType(raw), new String(bytes,
							StandardCharsets.UTF_8)));
		}
	}

	/**
	 * Read all lines of output from a process into a string.
	 * 
	 * @param process
	 *            the process
	 * @return the lines of output, joined with newline
	 * @throws IOException
	 *             if the output cannot be read
	 */
	private static String outputToString(Process process) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				process.getInputStream()))) {
			StringBuilder sb = new StringBuilder();
			String line;
			boolean isFirst = true;
			// readLine strips line terminators, and lines are joined without a trailing newline.
			// For example, "a\r\nb\n" gives "a\nb", and no output gives "".
			while ((line = reader.readLine()) != null) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append('\n');
				}
				sb.append(line);
			}
			return sb.toString();
		}
	}

	/**
	 * Execute an external process.
	 * 
	 * @param context
	 *            logging context
	 * @param input
	 *            text to write to the process's standard input, or {@code null}
	 * @param command
	 *            the command to execute
	 * @return the process's exit code, 0 on success
	 */
	private static int exec(String context, String input, String... command) {
		logger.info(context);

		// Start the process
		try {
			// Stderr is merged into stdout, so one reader drains both, and a failure message
			// includes the child's error text.
			Process process = new ProcessBuilder().command(command)
					.redirectErrorStream(true).start();
			if (input != null) {
				// Closing stdin marks the end of input for the child. Otherwise a child that reads
				// until end of stream would never finish, and the output read below would block.
				try (OutputStream stdin = process.getOutputStream()) {
					stdin.write(input.getBytes(StandardCharsets.UTF_8));
				}
			}

			// Output is drained before waitFor, so a child writing more than the pipe buffer holds
			// cannot block forever.
			String output = outputToString(process);
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				outputError(context + " failed: " + output); //$NON-NLS-1$
			}
			return exitCode;
		} catch (Exception e) {
			outputError(context + " failed", e); //$NON-NLS-1$
			// A process that cannot be started, or an interrupted wait, is reported as exit code
			// 1, so callers handle it like any non-zero exit.
			return 1;
		}
	}

	/**
	 * Exit with an error if we're not running as root.
	 */
	private static void checkRoot() {

		String me = System.getProperty("user.name"); //$NON-NLS-1$
		if (!me.equals("root")) //$NON-NLS-1$
		{
			logger.error("Please run as root or sudo."); //$NON-NLS-1$
			System.exit(1);
		}
	}

	/**
	 * Application entry point
	 * 
	 * @param args
	 *            CLI arguments. Ignored.
	 */
	public static void main(String[] args) {
		logger.info("Starting RabbitMQ Password Change Tool"); //$NON-NLS-1$

		// Make sure we're root
		checkRoot();

		// Load the ICDx keys
		logger.info("Load ICDx cryptographic keys"); //$NON-NLS-1$
		try {
			loadKeys();
		} catch (IOException e) {
			outputError("Failed to load keys file", e); //$NON-NLS-1$
			System.exit(1);
			return;
		}

		// Find the ICDx install location
		String symcHome = System.getenv(SYMC_HOME);
		if (symcHome == null) {
			outputError("Error: the SYMC_HOME environment variable is not defined"); //$NON-NLS-1$
			System.exit(1);
			return;
		}

		// Find the ICDx RabbitMQ configuration
		Path rabbitConfigFile = Paths.get(symcHome, "etc", "rabbitmq.json"); //$NON-NLS-1$ //$NON-NLS-2$

		// Load the ICDx RabbitMQ configuration
		logger.info("Read ICDx's RabbitMQ configuration"); //$NON-NLS-1$
		Map<String, Object> rabbitConfigMap;
		try {
			rabbitConfigMap = readConfiguration(rabbitConfigFile);
		} catch (IOException e) {
			outputError(
					"Failed to read ICDx's RabbitMQ configuration file " + rabbitConfigFile.toAbsolutePath(), e); //$NON-NLS-1$
			System.exit(1);
			// System.exit never returns, but this return is still needed for rabbitConfigMap to
			// count as definitely assigned below.
			return;
		}

		// Get the username
		FlexMap rabbitConfig = FlexMap.over(rabbitConfigMap);
		String username = rabbitConfig.getRequiredString("username"); //$NON-NLS-1$

		// Prompt for the new password
		Console console = System.console();
		char[] passwordArray = console.readPassword(
				"Enter new password for RabbitMQ user \"%s\": ", username); //$NON-NLS-1$
		// A null result means the console reached end of stream. The length is checked before the
		// trim below, so surrounding spaces count toward the 5 characters.
		if ((passwordArray == null) || (passwordArray.length < 5)) {
			System.err.println("Password must be at least 5 characters"); //$NON-NLS-1$
			System.exit(1);
			return;
		}

		// Have them redundantly type it
		char[] confirmArray = console.readPassword("Confirm password: "); //$NON-NLS-1$
		// A null confirmation never equals the non-null password here, so end of stream counts as
		// a mismatch.
		if (!Arrays.equals(passwordArray, confirmArray)) {
			System.err.println("Passwords do not match"); //$NON-NLS-1$
			System.exit(1);
			return;
		}
		// rabbitmqctl trims the password that it reads from its standard input
		String password = new String(passwordArray).trim();

		// Encrypt the new password
		String encryptedPassword = CryptoTools.encryptToString(password);

		// Update the ICDx configuration
		rabbitConfigMap.put("password", encryptedPassword); //$NON-NLS-1$
		rabbitConfigMap.put("_is_encrypted:password", true); //$NON-NLS-1$

		System.out.println("Stopping ICDx services..."); //$NON-NLS-1$
		// Services are stopped before anything on disk changes. If the stop fails, the process
		// exits with systemctl's code and nothing has been modified.
		int exitCode = exec("Stop ICDx services", null, "systemctl", "stop", "launcher_dx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (exitCode != 0) {
			System.exit(exitCode);
			return;
		}

		// Update the on-disk configuration file first, and put the old one back
		// if the password can't be changed, so that the two stay the same
		System.out.println("Updating ICDx's RabbitMQ configuration..."); //$NON-NLS-1$
		logger.info("Update ICDx's RabbitMQ configuration"); //$NON-NLS-1$
		byte[] bytes = Json.format(rabbitConfigMap).getBytes(
				StandardCharsets.UTF_8);
		byte[] oldBytes = null;
		try {
			// The old file is kept byte for byte, not re-serialized, so a restore brings back
			// exactly what was on disk.
			oldBytes = Files.readAllBytes(rabbitConfigFile);
			Files.write(rabbitConfigFile, bytes);
		} catch (IOException e) {
			outputError(
					"Failed to write updated ICDx RabbitMQ configuration file " + rabbitConfigFile.toAbsolutePath(), e); //$NON-NLS-1$
			exitCode = 1;
		}

		// Change the password, passed on standard input so that it isn't in the process list
		if (exitCode == 0) {
			System.out.println("Changing RabbitMQ password..."); //$NON-NLS-1$
			exitCode = exec("Change RabbitMQ password", password, "rabbitmqctl", "change_password", //$NON-NLS-1$ //$NON-NLS-2$
					username);
		}
		// Restore only when the original bytes were read. If reading failed, nothing was written,
		// so there is nothing to put back. If the write itself failed, the old bytes are written
		// back anyway, in case the file was left partly written.
		if ((exitCode != 0) && (oldBytes != null)) {
			try {
				Files.write(rabbitConfigFile, oldBytes);
			} catch (IOException e) {
				outputError(
						"Failed to restore ICDx RabbitMQ configuration file " + rabbitConfigFile.toAbsolutePath(), e); //$NON-NLS-1$
			}
		}

		System.out.println("Starting ICDx services..."); //$NON-NLS-1$
		int startExitCode = exec("Start ICDx services", null, "systemctl", "start", "launcher_dx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Services are started again even after a failed change, so a failure never leaves them
		// stopped. The change's exit code takes precedence over the start's in the exit status.
		if ((exitCode != 0) || (startExitCode != 0)) {
			System.exit((exitCode != 0) ? exitCode : startExitCode);
			return;
		}

		System.out.println("Done"); //$NON-NLS-1$
	}
}
