/*
 * Checks the runtime setup and reports each problem as a readable message instead of throwing. For
 * a webapp instance, checkEnvironment reads environment variables. It checks the MATRIXHOME
 * directory and the connect string in its MATRIX-R bootstrap file, which may lead to an alias
 * lookup in TNS_ADMIN/tnsnames.ora. It then checks GALAXYHOME and the license servers listed in a
 * DSLS config file, by running DSCheckLS and, after a bad status, by opening sockets. Unless it
 * returned early, it then tests that a class can be loaded and hands a non-null version to
 * checkCloudViewJars. All state is local to each call; the private helpers resolve paths, probe
 * sockets and classify connect strings.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.protocols.URLPathResolver;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class EnoviaEnvChecker {
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaEnvChecker.class);

	private static final String MATRIXHOME = "MATRIXHOME";
	private static final String GALAXYHOME = "GALAXYHOME";
	private static final String TNS_ADMIN = "TNS_ADMIN";
	private static final String DSLS_CONFIG = "DSLS_CONFIG";
	private static final String MATRIX_R = "MATRIX-R";
	/**
	 * Prefix of the MATRIX-R line that holds the connect string; removing it turns
	 * "ConnectString=MYDB" into "MYDB".
	 */
	private static final String MATRIX_R_CONNECT_STRING = "ConnectString=";

	/**
	 * Check all from ENV definition to CLASSPATH existence
	 * 
	 * @return the list of detected configuration errors
	 */
	public static Collection<String> checkEnvironment(ENOVIAVersion enoviaVersion, boolean isWebAppInstance) {
		// Messages collect here and the list is returned even when empty, so an empty result means
		// no problem was found.
		Collection<String> errors = Lists.newArrayList();

		// A non-webapp instance skips every environment and file check and goes straight to the
		// classpath and jar checks.
		if (isWebAppInstance) {
			final String webAppName = System.getenv().get("WEBAPP_NAME");
			// A match on this one webapp name returns at once, so even the classpath and jar
			// checks below are skipped.
			if ("3DSpace".equals(webAppName)) {
				logger.info("3DSpace webapp mode detected");
				return Collections.emptyList();
			} else {
				logger.info("Studio webapp mode detected");
			}

			// Guarded so that iterating and formatting every variable happens only when verbose
			// output would be written.
			if (logger.isVerboseEnabled()) {
				for (final String envVar : System.getenv().keySet()) {
					logger.verbose("Env var '{}'->'{}'", envVar, System.getenv().get(envVar));
				}
			}

			final String matrixHomeVarValue = System.getenv(MATRIXHOME);
			final String galaxyHomeVarValue = System.getenv(GALAXYHOME);
			// Null unless TNS_ADMIN names an existing directory that holds tnsnames.ora, so an
			// unusable value behaves like an unset one below.
			final String tnsAdminVarValue = getTNSAdminEnvVar();
			final String dslsConfigVarValue = System.getenv(DSLS_CONFIG);

			// With neither home variable set, the empty list is returned and the classpath and jar
			// checks are skipped too.
			if (StringUtils.isEmpty(matrixHomeVarValue) && StringUtils.isEmpty(galaxyHomeVarValue)) {
				logger.warn("Connectivity is not yet configured");
				return errors;
			}

			if (StringUtils.isNotEmpty(matrixHomeVarValue)) {
				// test MATRIXHOME
				logger.info("Checking '" + MATRIXHOME + "'...");
				final File matrixHome = new File(matrixHomeVarValue);
				if (matrixHome.isDirectory()) {
					logger.info("'" + MATRIXHOME + "' check : OK");

					// Test MATRIX-R
					logger.info("Checking '" + MATRIX_R + "'...");
					final File matrixRFile = new File(matrixHome, MATRIX_R);
					if (matrixRFile.exists()) {
						String matrixRConnectString = null;
						try {
							// Retrieve the MATRIX-R value
							FileInputStream matrixRFis;
							matrixRFis = new FileInputStream(matrixRFile);

							final InputStreamReader matrixRFisInputStreamReader = new InputStreamReader(matrixRFis);
							final BufferedReader matrixRFisBufferedReader = new BufferedReader(matrixRFisInputStreamReader);
							String line;

							// Every line is read; if several start with the prefix, the last one
							// wins, and with none the connect string stays null.
							while ((line = matrixRFisBufferedReader.readLine()) != null) {
								if (StringUtils.startsWith(line, MATRIX_R_CONNECT_STRING)) {
									matrixRConnectString = StringUtils.remove(line, MATRIX_R_CONNECT_STRING);
								}
							}

							matrixRFisBufferedReader.close();
						} catch (final IOException e) {
							logger.error("Cannot read " + MATRIX_R + " file '" + matrixRFile + "'", e);
							errors.add("Configuration error : cannot read " + MATRIX_R + " file '" + matrixRFile + "', ENOVIA bootstrap issue");
						}
						// An empty or absent connect string only logs KO and adds no error
						// message.
						if (StringUtils.isNotEmpty(matrixRConnectString)) {
							// A full descriptor such as
							// "(DESCRIPTION=(ADDRESS=(HOST=h)(PORT=1521)))" is used as is, while a
							// bare name such as "MYDB" is taken as an alias to find in
							// tnsnames.ora.
							if (isConnectionString(matrixRConnectString)) {
								logger.info("Bootstrap is done without tnsnames.ora : '" + matrixRConnectString + "'");
								logger.info("'" + MATRIX_R + "' check : OK");
							} else {
								logger.info("Bootstrap is done through tnsnames.ora : '" + matrixRConnectString + "'");
							}

							// The alias is looked up only when getTNSAdminEnvVar accepted the
							// directory; otherwise this step is skipped without a message.
							if (StringUtils.isNotEmpty(tnsAdminVarValue)) {
								logger.info("'" + MATRIX_R + "' needs a '" + TNS_ADMIN + "' variable test. Testing '" + TNS_ADMIN + "'...");

								if (StringUtils.isNotEmpty(matrixRConnectString)) {
									if (!isConnectionString(matrixRConnectString)) {
										// Verify that tnsnames.ora file exists
										final File tnsNamesFile = new File(tnsAdminVarValue, "tnsnames.ora");
										if (tnsNamesFile.exists()) {
											try {
												// retrieve in tnsnames.ora a tns definition
												// with the value TNS defined in MATRIX-R file
												boolean isTnsServiceFound = false;
												FileInputStream matrixRFis;
												matrixRFis = new FileInputStream(tnsNamesFile);

												final InputStreamReader matrixRFisInputStreamReader = new InputStreamReader(matrixRFis);
												final BufferedReader matrixRFisBufferedReader = new BufferedReader(matrixRFisInputStreamReader);
												String line;

												// A line counts as the entry when it begins with the
												// alias text; the whole file is scanned even after a
												// hit.
												while ((line = matrixRFisBufferedReader.readLine()) != null) {
													if (StringUtils.startsWith(line, matrixRConnectString)) {
														// line found
														isTnsServiceFound = true;
													}
												}

												matrixRFisBufferedReader.close();

												if (!isTnsServiceFound) {
													errors.add("TNS entry '" + matrixRConnectString + "' not found in TNS file '" + tnsNamesFile + "'");
													logger.error("TNS entry '" + matrixRConnectString + "' not found in TNS file '" + tnsNamesFile + "'");
												} else {
													logger.info("'" + MATRIX_R + "' check : OK");
													logger.info("'" + TNS_ADMIN + "' check : OK");
												}

												logger.info("'" + TNS_ADMIN + "' check : OK");
											} catch (final IOException e) {
												logger.error("Cannot read tnsnames.ora file '" + tnsNamesFile + "'", e);
												errors.add("Configuration error : cannot read tnsnames.ora file '" + tnsNamesFile + "', ENOVIA bootstrap issue");
											}
										} else {
											// TNS_ADMIN/tnsnames.ora file does not exist
											errors.add("File '" + tnsNamesFile + "' does not exist, '" + TNS_ADMIN + "' var is not well set");
										}
									} else {
										logger.info("Found a direct connection string your database");
									}
								}

							}
						} else {
							logger.error("'" + MATRIX_R + "' check : KO");
						}

					} else {
						// No bootstrap file found
						errors.add("Missing bootstrap file '" + matrixRFile + "' your StudioModelingPlatformRichClient has not been bootstrapped");
					}
				} else {
					errors.add("Variable '" + MATRIXHOME + "' with value '" + matrixHomeVarValue + "' is not a valid directory");
				}
			} else {
				errors.add("Missing env var '" + MATRIXHOME + "'");
			}

			// Runs whatever the MATRIXHOME outcome was, so both variables can add messages in the
			// same call.
			logger.info("Checking '" + GALAXYHOME + "'...");
			if (StringUtils.isNotEmpty(galaxyHomeVarValue)) {
				final File galaxyHome = new File(galaxyHomeVarValue);
				if (galaxyHome.exists() && galaxyHome.isDirectory()) {
					logger.info("'" + GALAXYHOME + "' checked : OK");
				} else {
					errors.add("Variable '" + GALAXYHOME + "' point to a value '" + galaxyHomeVarValue + "' that is not an existing directory");
				}
			} else {
				errors.add("Missing variable '" + GALAXYHOME + "'");
			}

			// DSLS_CONFIG takes precedence over the fixed local file; when neither exists, only a
			// warning is logged.
			if (StringUtils.isNotEmpty(dslsConfigVarValue) || isDSLSConfigFileInstalledLocally()) {
				File dslsFile;

				if (StringUtils.isNotEmpty(dslsConfigVarValue)) {
					logger.info("Checking '" + DSLS_CONFIG + "'...");
					dslsFile = new File(dslsConfigVarValue);
				} else {
					// The dslsFile is installed locally
					dslsFile = getDSLSConfigFileInstalledLocally();
					logger.info("Checking '" + dslsFile + "'...");
				}
				if (dslsFile.exists()) {
					// The pairs feed the socket fallback; the set keeps the raw "host:port" text
					// so DSCheckLS output lines can be matched against it.
					final Collection<Pair<String, Integer>> dslsServers = Lists.newArrayList();
					final Collection<String> dslsServersSet = Sets.newHashSet();
					try {
						// Retrieve the configured DSLS servers
						FileInputStream dslsFis;
						dslsFis = new FileInputStream(dslsFile);

						final InputStreamReader dslsInputStreamReader = new InputStreamReader(dslsFis);
						final BufferedReader dslsBufferedReader = new BufferedReader(dslsInputStreamReader);
						String line;

						while ((line = dslsBufferedReader.readLine()) != null) {
							final String serversLine = StringUtils.trim(line);

							// Add only valid server entry
							if (StringUtils.isNotEmpty(serversLine) && !StringUtils.startsWith(serversLine, "#")) {
								// A line such as "lic1:4085,lic2:4085" yields two servers; an
								// entry without a colon or with a non-numeric port raises a
								// runtime exception that this method does not catch.
								final String[] allServers = StringUtils.split(serversLine, ",");
								for (final String server : allServers) {
									final String[] serverFields = StringUtils.split(server, ":");
									dslsServers.add(Pair.of(serverFields[0], Integer.parseInt(serverFields[1])));
									dslsServersSet.add(server);
									logger.info("Found DSLS server '" + server + "'");
								}
							}
						}

						dslsBufferedReader.close();

					} catch (final IOException e) {
						logger.error("Cannot read DSLS file '" + dslsConfigVarValue + "'", e);
						errors.add("Configuration error : cannot read DSLS file '" + dslsConfigVarValue + "'");
					}

					// Retrieve the DSCheckLS command to run
					final File dsCheckLsCommand = getDsCheckLSExecutable(galaxyHomeVarValue);

					// If dsCheckLS command launch succeed
					boolean isSuccess = true;
					if (dsCheckLsCommand != null && dsCheckLsCommand.exists() && dsCheckLsCommand.canExecute()) {
						try {
							// Runs with no arguments, and only standard output is read.
							final Process process = Runtime.getRuntime().exec(dsCheckLsCommand.getPath());
							final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

							String currentDSLSServer = null;
							String line;
							while ((line = in.readLine()) != null) {
								logger.info("DSCheckLS : '" + line + "'");

								// If the dsls server is in the configuration read it
								if (dslsServersSet.contains(line)) {
									currentDSLSServer = line;
									final String status = in.readLine();
									if (StringUtils.isNotEmpty(status)) {
										if (StringUtils.contains(status, "status")) {
											// A status line is bad when it lacks "RUNNING" or
											// holds both "NOT" and "RUNNING"; "status: NOT
											// RUNNING" fails and "status: RUNNING" passes.
											if (!StringUtils.contains(status, "RUNNING") || (StringUtils.contains(status, "NOT") && StringUtils.contains(status, "RUNNING"))) {
												// Bad status
												errors.add("Wrong DSLS config '" + currentDSLSServer + "' " + status);
												isSuccess = false;
												logger.error("DSCheckLS : '" + status + "'");
											} else {
												logger.info("DSCheckLS : '" + status + "'");
											}
										} else {
											logger.info("DSCheckLS : '" + status + "'");
										}
									} else {
										// An empty status line, or end of output (which gives
										// null), stops reading the rest of the output.
										break;
									}
								}
							}
						} catch (final IOException e) {
							logger.error("DSCheckLS run failed : '" + dsCheckLsCommand + "'", e);
							errors.add("DSCheckLS run failed : " + e.getMessage() + "(" + dsCheckLsCommand + ")");
						}
						if (!isSuccess) {
							logger.info("Trying to simply open sockets on license servers");
						}
					}

					if (!isSuccess) {
						// Every configured server is probed, and each unreachable one adds its own
						// message on top of those DSCheckLS already added.
						for (final Pair<String, Integer> server : dslsServers) {
							if (!isAccessible(server.getValue0(), server.getValue1())) {
								logger.error("Wrong DSLS configuration server '" + server.getValue0() + ":" + server.getValue1() + "' is not accessible");
								errors.add("Wrong DSLS configuration server '" + server.getValue0() + ":" + server.getValue1() + "' is not accessible");
								isSuccess = false;
							}
						}
					}

					if (isSuccess) {
						logger.info("DSLS checked : OK");
					} else {
						logger.info("DSLS checked : KO");
					}
				} else {
					errors.add("Variable 'DSLS_CONFIG' points to a value '" + dslsConfigVarValue + "' that is not a valid file");
				}
			} else {
				logger.warn("No DSLS config");
			}
		}

		// Check that matrix JAR is available
		if (!isClassAvailable("matrix.db.Context")) {
			errors.add("CLASSPATH error missing " + "eMatrixServlet.jar" + " file");
		}

		// Check CloudView dependencies
		if (enoviaVersion != null) {
			final Collection<String> cloudViewperrors = checkCloudViewJars(enoviaVersion);
			errors.addAll(cloudViewperrors);
		}

		return errors;
	}

	/**
	 * Returns TNS_ADMIN only when it names an existing directory that contains tnsnames.ora; any
	 * other case gives null.
	 */
	private static String getTNSAdminEnvVar() {
		final String tnsAdminVarValue = System.getenv(TNS_ADMIN);
		if (StringUtils.isEmpty(tnsAdminVarValue)) {
			return null;
		} else {
			final File tnsAdminVar = new File(tnsAdminVarValue);
			if (tnsAdminVar.exists() && tnsAdminVar.isDirectory()) {
				final File tnsnames = new File(tnsAdminVar, "tnsnames.ora");
				if (!tnsnames.exists()) {
					return null;
				}
			} else {
				return null;
			}
		}
		return tnsAdminVarValue;
	}

	/**
	 * Check if the DSLS is installed locally
	 */
	private static boolean isDSLSConfigFileInstalledLocally() {
		// Also false on systems other than Windows and Linux, where no local path is defined.
		final File dslsFile = getDSLSConfigFileInstalledLocally();
		return dslsFile != null && dslsFile.exists();
	}

	/**
	 * Get the DSLS config file for windows or linux
	 */
	private static File getDSLSConfigFileInstalledLocally() {
		File result = null;
		// The path is fixed per system; any other system gets null, which callers must handle.
		if (SystemUtils.IS_OS_WINDOWS) {
			result = new File("C:\\ProgramData\\DassaultSystemes\\Licenses\\DSLicSrv.txt");
		} else if (SystemUtils.IS_OS_LINUX) {
			result = new File("/var/DassaultSystemes/Licenses/DSLicSrv.txt");
		}
		return result;
	}

	/**
	 * Get the DSCheckLS launch command for windows or linux
	 */
	private static File getDsCheckLSExecutable(String galaxyHomePath) {
		// The path is built by plain string concatenation with the system's separator, so
		// galaxyHomePath should not end with a separator.
		if (SystemUtils.IS_OS_WINDOWS) {
			return new File(galaxyHomePath + "\\DSCheckLS.exe");
		} else if (SystemUtils.IS_OS_LINUX) {
			return new File(galaxyHomePath + "/DSCheckLS");
		} else {
			return null;
		}
	}

	/**
	 * Open a socket on the DSLS server. Return true if the server can be contacted, false on timeout or error.
	 * 
	 * @param dslsServerAddr
	 * @param dslsServerPort
	 */
	private static boolean isAccessible(final String dslsServerAddr, final int dslsServerPort) {

		try {

			// The task runs on a new single-thread executor, and the result is read through a
			// Future that is given at most 20 seconds.
			final List<Future<Boolean>> futureList = Executors.newSingleThreadExecutor().invokeAll(Lists.newArrayList(new Callable<Boolean>() {

				public Boolean call() throws Exception {
					// Open socket
					final Socket socketConnection = new Socket(dslsServerAddr, dslsServerPort);

					try {
						// Read the content of the input stream
						logger.info("DSLS server '" + dslsServerAddr + ":" + dslsServerPort + "' responded : '" + IOUtils.toString(socketConnection.getInputStream()) + "'");
					} finally {
						// Close socket
						socketConnection.close();
					}

					return true;
				}
			}));

			for (final Future<Boolean> future : futureList) {
				try {
					// Only one task was submitted, so the first future decides the result; a
					// timeout is logged and falls through to false.
					return future.get(20, TimeUnit.SECONDS);
				} catch (final TimeoutException e) {
					logger.error("Timeout occured while contacting DSLS server '" + dslsServerAddr + ":" + dslsServerPort, e);
				}
			}

			return false;
		} catch (final InterruptedException e) {
			logger.error("An error has occured while contacting DSLS server '" + dslsServerAddr + ":" + dslsServerPort, e);
		} catch (final ExecutionException e) {
			logger.error("An error has occured while contacting DSLS server '" + dslsServerAddr + ":" + dslsServerPort, e);
		}

		return false;
	}

	/**
	 * Return true if the value respect the (description=(....)) pattern
	 * 
	 * @param value
	 *            a candidate connection string
	 */
	private static boolean isConnectionString(String value) {
		// Matched against the lowercased value, so DESCRIPTION and description are both accepted;
		// the inner part may contain only letters, digits, parentheses, =, _, dots, hyphens and
		// whitespace.
		final Pattern pattern = Pattern.compile("\\s*\\(\\s*description\\s*=\\s*\\([a-zA-Z0-9\\(\\)=_\\s.\\-]+\\s*\\)\\s*\\)");
		// matches() needs the whole lowercased string to fit, so
		// "(DESCRIPTION=(ADDRESS=(HOST=h)(PORT=1521)))" matches while "MYDB" or a descriptor with
		// trailing text does not; callers pass only non-empty values.
		final Matcher matcher = pattern.matcher(value.toLowerCase());
		return matcher.matches();
	}

	/**
	 * Test if class is available
	 * 
	 * @param classNameToTest
	 */
	private static boolean isClassAvailable(final String classNameToTest) {
		try {
			// Check that provider is in CLASSPATH
			Class.forName(classNameToTest);
			return true;
		} catch (final NoClassDefFoundError e) {
			return false;
		} catch (final ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Check if the CloudView jars are installed and correctly composed
	 * 
	 * @param enoviaVersion
	 */
	public static Collection<String> checkCloudViewJars(ENOVIAVersion enoviaVersion) {
		// Public, and also called by checkEnvironment; it returns an immutable list of messages,
		// empty when everything is found.
		final ImmutableList.Builder<String> builder = ImmutableList.builder();

		final File javabinDir;
		try {
			javabinDir = URLPathResolver.resolvePathRO("data:///javabin");
		} catch (Throwable e) {
			logger.info("Currently not in cloudview");
			return builder.build();
		}
		if (!javabinDir.exists()) {
			builder.add("Cannot find CloudView lib dir");
			return builder.build();
		}

		final ImmutableSet.Builder<String> foundJarNames = ImmutableSet.builder();
		// Searches subdirectories too, but keeps only the bare file names, so a required jar
		// counts as present whatever folder it sits in.
		for (final File archive : org.apache.commons.io.FileUtils.listFiles(javabinDir, new String[] { "jar" }, true)) {
			foundJarNames.add(archive.getName());
		}
		final Collection<String> foundJars = foundJarNames.build();

		// Check that the jars required by enovia version are present
		for (final String requiredJarName : enoviaVersion.getJarFileNames()) {
			// Names are compared exactly, including case.
			if (!foundJars.contains(requiredJarName)) {
				builder.add("Missing jar '" + requiredJarName + "' in javabin");
			}
		}

		return builder.build();
	}
}
