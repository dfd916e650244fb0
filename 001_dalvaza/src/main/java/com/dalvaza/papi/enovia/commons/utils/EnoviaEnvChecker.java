/*
 * Validates the runtime environment and reports what it finds by appending plain messages to
 * caller-supplied collections instead of throwing. checkEnvironment first tests that a required
 * class loads and, when a version is given, asks checkCloudViewJars which of that version's jar
 * names are absent from a resolved library directory. With webappCheck set, and outside the mode
 * keyed by WEBAPP_NAME, it checks the MATRIXHOME and GALAXYHOME directories, then reads a server
 * list from a config file and runs an executable under GALAXYHOME whose output is matched against
 * that list. Both collections must be mutable: errors receives hard failures and problems receives
 * server status mismatches.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.protocols.URLPathResolver;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Basic tools to check Enovia environment
 */
public class EnoviaEnvChecker {

    /**
     * Shared by all the static methods. isVerboseEnabled is checked before the whole environment
     * is dumped.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaEnvChecker.class);

    /**
     * Environment variable names read with System.getenv. StringUtils.isEmpty treats an unset
     * variable and an empty value the same way.
     */
    private static final String MATRIXHOME = "MATRIXHOME";
    private static final String GALAXYHOME = "GALAXYHOME";
    private static final String DSLS_CONFIG = "DSLS_CONFIG";
    /**
     * A file name, not a variable: it is resolved as a child of the MATRIXHOME directory and must
     * exist there.
     */
    private static final String MATRIX_R = "MATRIX-R";
    
    /**
     * Check current Enovia environment. Check are performed depending on its parameter : 
     * All checks : ENOVIA version parameter and the db.Context class
     * In webapp mode : 
     * 1. MATRIXHOME is set
     * 2. GALAXYHOME is set
     * 3. if DSLS is defined  (DSLS_CONFIG is set or local DSLS config file exists):
     *   3.1 check if dsls file exist
     *   3.2 check if can open
     *   3.3 check if server(s) available
     *
     * Sets the appropriate error/problem string.
     * @param version : enovia version. If null, no jar validation will be done.
     * @param errors : collection that will receive errors.
     * @param problems :  same as errors.
     * @param webappCheck : to perform webapp check in current environment thus the studio webapp
     *                      needs access  env to mandatory env like MATRIXHOME...
     *                      
     */
    public static void checkEnvironment(ENOVIAVersion version, Collection<String> errors, Collection<String> problems, boolean webappCheck) {
        // Step 1: JAR check
        if (!isClassAvailable("matrix.db.Context")) {
            // A load failure is recorded and the checks continue, so all findings are collected in
            // a single pass.
            errors.add("CLASSPATH error missing eMatrixServlet.jar file");
        }
        // A null version skips the jar comparison entirely, while the class check above still
        // runs.
        if (version != null) {
            Collection<String> jarErrors = checkCloudViewJars(version);
            errors.addAll(jarErrors);
        }
        // Step 2 : Env check
        if (!webappCheck) {
            // Without webappCheck, only the classpath and jar checks run.
            return;
        }
        // The comparison is null-safe: when WEBAPP_NAME is unset, get returns null, equals returns
        // false, and control falls through to the studio branch.
        boolean is3DSpaceMode = "3DSpace".equals(System.getenv().get("WEBAPP_NAME"));
        if (is3DSpaceMode) {
            logger.info("3DSpace webapp mode detected");
            // In the mode matched above, no directory or server checks are made and nothing more
            // is added to either collection.
            return;
        } else {
            logger.info("Studio webapp mode detected");
            if (logger.isVerboseEnabled()) {
                // Values are logged as they are, one line per variable, and only at verbose level.
                for (String envName : System.getenv().keySet()) {
                    logger.verbose("Env var '{}'->'{}'", envName, System.getenv().get(envName));         
                }
            }
            String matrixHomeAbsPath = System.getenv(MATRIXHOME);
            String galaxyHomeAbsPath = System.getenv(GALAXYHOME);
            String dslsPath = System.getenv(DSLS_CONFIG);
            // If neither home variable is set, only a warning is logged and no error is recorded,
            // so callers see no failure for this part.
            if (StringUtils.isEmpty(matrixHomeAbsPath) && StringUtils.isEmpty(galaxyHomeAbsPath)) {
                logger.warn("Connectivity is not yet configured");
                return;
            }
            // From here on, a set-but-invalid value and a missing variable each add one error.
            // When only one of the two homes is set, the missing one is reported.
            if (StringUtils.isNotEmpty(matrixHomeAbsPath)) {
                logger.info("Checking 'MATRIXHOME'...");
                File matrixHome = new File(matrixHomeAbsPath);
                if (matrixHome.isDirectory()) {
                    logger.info("'MATRIXHOME' check : OK");
                    logger.info("Checking 'MATRIX-R'...");
                    // MATRIX_R is looked for only once MATRIXHOME is confirmed to be a directory.
                    // A non-directory MATRIXHOME adds one error and skips this lookup.
                    File matrixR = new File(matrixHome, MATRIX_R);
                    if (!matrixR.exists()) {
                        errors.add("Missing bootstrap file '" + matrixR + "' your StudioModelingPlatformRichClient has not been bootstrapped");
                    }
                } else {
                    errors.add("Variable 'MATRIXHOME' with value '" + matrixHomeAbsPath + "' is not a valid directory");
                }
            } else {
                errors.add("Missing env var '" + MATRIXHOME + "'");
            }
            logger.info("Checking 'GALAXYHOME'...");
            if (StringUtils.isNotEmpty(galaxyHomeAbsPath)) {
                File galaxyHomeFile = new File(galaxyHomeAbsPath);
                if (galaxyHomeFile.exists() && galaxyHomeFile.isDirectory()) {
                    logger.info("'GALAXYHOME' checked : OK");
                } else {
                    errors.add("Variable 'GALAXYHOME' point to a value '" + galaxyHomeAbsPath + "' that is not an existing directory");
                }
            } else {
                errors.add("Missing variable 'GALAXYHOME'");
            }

            // The server-list check runs when DSLS_CONFIG is set or the fixed per-OS file exists.
            // When both apply, the variable takes precedence over the local file.
            if (StringUtils.isNotEmpty(dslsPath) || isDSLSConfigFileInstalledLocally()) {
                File dslsConfig;
                if (StringUtils.isNotEmpty(dslsPath)) {
                    logger.info("Checking '" + DSLS_CONFIG + "'...");
                    dslsConfig = new File(dslsPath);
                } else {
                    dslsConfig = getDSLSConfigFileInstalledLocally();
                    logger.info("Checking '" + dslsConfig + "'...");
                }
                // A configured path that does not exist only logs a warning and adds no error or
                // problem.
                if (dslsConfig.exists()) {
                    // Starts true and is cleared only by a status line that does not report
                    // running. Read failures go to errors instead and leave the flag true.
                    boolean dslsConfigOK = true;
                    List<Pair<String, Integer>> remoteServers = Lists.newArrayList();
                    // Raw entries exactly as written in the file, kept in a set so repeated
                    // entries collapse. They are matched verbatim against whole output lines, so
                    // spaces left around a comma stop an entry from matching.
                    Collection<String> rawServers = Sets.newHashSet();
                    try {
                        FileInputStream fin = new FileInputStream(dslsConfig);
                        InputStreamReader inr = new InputStreamReader(fin);
                        BufferedReader br = new BufferedReader(inr);
                        String line;
                        // Blank lines and lines starting with # are skipped. Any other line holds
                        // comma-separated host:port entries; for example, "a:1,b:2" yields two
                        // pairs and two raw entries.
                        while ((line = br.readLine()) != null) {
                            String trimmedLine = StringUtils.trim(line);
                            if (StringUtils.isNotEmpty(trimmedLine) && !StringUtils.startsWith(trimmedLine,"#")) {
                                String[] servers = StringUtils.split(trimmedLine, ",");
                                for (String server : servers) {
                                    String[] hostAndPort = StringUtils.split(server, ":");
                                    remoteServers.add(Pair.of(hostAndPort[0], Integer.parseInt(hostAndPort[1])));
                                    rawServers.add(server);
                                    logger.info("Found DSLS server '" + server + "'");
                                }
                            }
                        }
                        br.close();
                    } catch (IOException ex) {
                        logger.error("Cannot read DSLS file '" + dslsPath + "'", ex);
                        errors.add("Configuration error : cannot read DSLS file '" + dslsPath + "'");
                    }
                    // The executable path is built from GALAXYHOME according to the OS. The status
                    // check is skipped when that path is null, missing or not executable.
                    File dscheckls = getDsCheckLSExecutable(galaxyHomeAbsPath);
                    if (dscheckls != null && dscheckls.exists() && dscheckls.canExecute()) {
                        try {
                            // The executable runs with no arguments. Only its standard output is
                            // read, line by line, until the stream ends.
                            Process p = Runtime.getRuntime().exec(new String[] { dscheckls.getPath() });
                            BufferedReader checkLSResuls = new BufferedReader(
                                    new InputStreamReader(p.getInputStream()));
                            String line;
                            String lastVisitedServer = null;
                            while((line = checkLSResuls.readLine()) != null) {
                                logger.info("DSCheckLS : '" + line + "'");
                                // Output is expected as a server line equal to a raw entry,
                                // followed by a line holding its status. Lines that match no entry
                                // are only logged.
                                if (rawServers.contains(line)) {
                                    lastVisitedServer = line;
                                    // the line following a server holds its status
                                    line = checkLSResuls.readLine();
                                    if (StringUtils.isNotEmpty(line)) {
                                        if (StringUtils.contains(line, "status")) {
                                            // The condition reduces to containing RUNNING without
                                            // containing NOT. So "status: RUNNING" passes, while
                                            // "status: NOT RUNNING" clears the flag and adds a
                                            // problem naming the server.
                                            if (StringUtils.contains(line, "RUNNING") && (!StringUtils.contains(line, "NOT") || !StringUtils.contains(line, "RUNNING"))) {
                                                // all good
                                                logger.info("DSCheckLS : '" + line + "'");
                                            } else {
                                                dslsConfigOK = false;
                                                problems.add("Wrong DSLS config '" + lastVisitedServer + "' " + line);
                                                logger.error("DSCheckLS : '" + line + "'");
                                            }
                                        } else {
                                            // A non-empty follow-up line without "status" is only
                                            // logged, and the loop resumes with the next output
                                            // line.
                                            logger.info("DSCheckLS : '" + line + "'");
                                        }
                                    } else {
                                        // An empty line, or the end of output, right after a
                                        // server entry stops reading entirely, so any servers
                                        // listed later are not checked.
                                        break;
                                    }
                                }
                            }                         
                        } catch (IOException ex) {
                            logger.error("DSCheckLS run failed : '" + dscheckls + "'", ex);
                            errors.add("DSCheckLS run failed : " + ex + "(" + dscheckls + ")");
                        }
                    }
                    // At most one general problem is added here, on top of the one problem per
                    // failed status added above.
                    if (dslsConfigOK) {
                        logger.info("DSLS checked : OK");
                    } else {
                        problems.add("Variable '" + DSLS_CONFIG + "' points to a value '" + dslsPath + "' that is not a valid file");
                    }
                } else {
                    logger.warn("No DSLS config");
                }
            }
        }
    }

    /**
     * True only on Windows or Linux and only when the fixed file exists. On other systems the
     * helper returns null, so the result is false.
     */
    private static boolean isDSLSConfigFileInstalledLocally() {
        File dslsconfig = getDSLSConfigFileInstalledLocally();
        return dslsconfig != null && dslsconfig.exists();
    }

    /**
     * Fixed per-OS locations, with null returned elsewhere. checkEnvironment calls this only after
     * isDSLSConfigFileInstalledLocally has passed, which guarantees a non-null result there.
     */
    private static File getDSLSConfigFileInstalledLocally() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return new File("C:\\ProgramData\\DassaultSystemes\\Licenses\\DSLicSrv.txt");
        } else if (SystemUtils.IS_OS_LINUX) {
            return new File("/var/DassaultSystemes/Licenses/DSLicSrv.txt");
        }
        return null;
    }

    /**
     * Appends the OS-specific separator and executable name to GALAXYHOME as given. Returns null
     * on systems other than Windows and Linux.
     */
    private static File getDsCheckLSExecutable(String galaxyHome) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return new File(galaxyHome + "\\DSCheckLS.exe");
        } else if (SystemUtils.IS_OS_LINUX) {
            return new File(galaxyHome + "/DSCheckLS");
        }
        return null;
    }

    /**
     * Helper to check whether the specified class is present in the classpath
     * or not.
     * @param className the class name to check
     * @return true if the class is available false otherwise.
     */
    private static boolean isClassAvailable(String className) {
        try {
            // Class.forName also initializes the class. NoClassDefFoundError is caught because a
            // class can be found yet fail on a missing dependency, and both outcomes count as
            // unavailable.
            Class.forName(className);
            return true;
        } catch (NoClassDefFoundError ex) {
            return false;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    
    /**
     * Check for the presence of the given jar files for the ENOVIA version specified
     * @param version the ENOVIA version
     * @return a collection of jar files which are not present, otherwise and empty collection
     */
    public static Collection<String> checkCloudViewJars(ENOVIAVersion version) {
        ImmutableList.Builder<String> errorsBuilder = ImmutableList.<String>builder();
        File javabin = null;
        try {
            // Any failure to resolve this path, errors included, is treated as running outside the
            // hosting environment and yields an empty list, meaning no missing jars.
            javabin = URLPathResolver.resolvePathRO("data:///javabin"); 
        } catch (Throwable ex) {
            // javabin cannot be resolved: not running inside CloudView
            logger.info("Currently not in cloudview");
            return errorsBuilder.build();
        }
        // A path that resolves but does not exist returns a single error and skips the per-jar
        // comparison.
        if (!javabin.exists()) {
            errorsBuilder.add("Cannot find CloudView lib dir");
            return errorsBuilder.build();
        }
        ImmutableSet.Builder<String> setBuilder = ImmutableSet.<String>builder();
        // Lists .jar files recursively and keeps only their base names in a set. A jar in any
        // subdirectory therefore satisfies the check, and duplicate names collapse.
        @SuppressWarnings("unchecked") Collection<File> files = FileUtils.listFiles(javabin, new String[] { "jar" }, true);
        for (File file : files) {
            setBuilder.add(file.getName());
        }
        Collection<String> allJars = setBuilder.build();
        // Missing names are reported in the order the version declares them. For example, a
        // version listing three jars with one of them absent yields a one-element list.
        for (String jar : version.getJarFileNames()) {
            if (!allJars.contains(jar)) {
                errorsBuilder.add("Missing jar '" + jar + "' in javabin");
            }
        }
        // The returned list is immutable, so checkEnvironment copies it into its own errors with
        // addAll rather than handing it on.
        return errorsBuilder.build();
    }

}
