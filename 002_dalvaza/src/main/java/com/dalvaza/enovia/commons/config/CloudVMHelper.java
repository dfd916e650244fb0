/*
 * Tells which kind of CloudView or ENOVIA machine the code runs on by checking whether fixed
 * directories exist on the local filesystem, and hands out the matching install, data and library
 * directories. Most checks are plain existence tests on constants, while the E4All lookups scan a
 * parent directory and then derive sibling paths from the Tomcat directory found there. Nothing is
 * cached: each call checks the disk again, so results follow the current state of the filesystem.
 */
package com.dalvaza.enovia.commons.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CloudVMHelper helps to detect machines of different CloudView installation
 * 
 */
public class CloudVMHelper {

    /**
     * Absolute, machine-specific locations; changing one changes which machines each detector
     * below recognises.
     */
    private static final File NGLCON001_CV_DIR = new File("/data/devuser/cloudview/cloudview-V6R2016x.R2.80158-linux-x64/");
    private static final File ENOVIA_TOMCAT_CAS_DIR = new File("/usr/local/tomcatCAS/apache-tomcat");
    private static final File ENOVIA_TOMCAT_NOCAS_DIR = new File("/usr/local/tomcat2/apache-tomcat");
    private static final File GLOBE_CLOUDVIEW_INSTALLDIR = new File("/usr/local/cloudview");
    private static final File GLOBE_CLOUDVIEW_DATADIR = new File("/data/cloudview");
    private static final File SWYM_CLOUDVIEW_INSTALLDIR = new File("/media/cv/linux_a64/cv");
    private static final File SWYM_CLOUDVIEW_DATADIR = new File("/dalvaza/linux_a64/cv/data");
    private static final File SXI_CLOUDVIEW_INSTALLDIR = new File("/usr/local/ENOVIADalvazaIndex/advancedsearch/linux_a64/cv");
    private static final File SXI_CLOUDVIEW_DATADIR = new File("/usr/local/ENOVIADalvazaIndex/advancedsearch/linux_a64/cv/data");


    /**
     * Detect if machine is a CloudView VM and if yes returns true
     * Based on Enovia CloudView Architecture conf
     * 
     * @return true if a CloudView VM machine is detected
     */
    public final static boolean isCloudViewMachine() {
        // Only the SwYm, Globe and SXI layouts count here; the NglCon001, metadata-pod and E4All
        // checks do not make a machine a CloudView VM.
        return isSwYmCloudView() || isGlobeCloudView() || isSXIInstall();
    }

    /**
     * Returns the javabin, javabin/cv-sdk and javabin/semantic directories of each detected
     * layout, three per layout, so a machine matching several layouts gets several sets.
     */
    public final static Iterable<File> getCloudViewLibDirs() {
        // Exits early with an immutable empty list when no layout is present, so callers can
        // iterate without a null check.
        if (!isCloudViewMachine()) {
            return Collections.emptyList();
        }

        List<File> result = new ArrayList<File>();

        // Order of the blocks sets the order of the result, SXI first, then SwYm, then Globe,
        // which matters to callers that search these directories in sequence.
        if (isSXIInstall()) {
            result.add(new File(SXI_CLOUDVIEW_INSTALLDIR, "javabin"));
            result.add(new File(SXI_CLOUDVIEW_INSTALLDIR, "javabin" + File.separator + "cv-sdk"));
            result.add(new File(SXI_CLOUDVIEW_INSTALLDIR, "javabin" + File.separator + "semantic"));
        }
        if (isSwYmCloudView()) {
            result.add(new File(SWYM_CLOUDVIEW_INSTALLDIR, "javabin"));
            result.add(new File(SWYM_CLOUDVIEW_INSTALLDIR, "javabin" + File.separator + "cv-sdk"));
            result.add(new File(SWYM_CLOUDVIEW_INSTALLDIR, "javabin" + File.separator + "semantic"));
        }
        if (isGlobeCloudView()) {
            result.add(new File(GLOBE_CLOUDVIEW_INSTALLDIR, "javabin"));
            result.add(new File(GLOBE_CLOUDVIEW_INSTALLDIR, "javabin" + File.separator + "cv-sdk"));
            result.add(new File(GLOBE_CLOUDVIEW_INSTALLDIR, "javabin" + File.separator + "semantic"));
        }

        return result;
    }

    public final static boolean isNglCon001() {
        return NGLCON001_CV_DIR.exists();
    }

    public final static boolean isEnoviaMetaDataPod() {
        // Both the CAS and the non-CAS Tomcat directories must exist; either one alone is not
        // enough.
        return ENOVIA_TOMCAT_CAS_DIR.exists() && ENOVIA_TOMCAT_NOCAS_DIR.exists();
    }

    public final static boolean isGlobeCloudView() {
        return GLOBE_CLOUDVIEW_DATADIR.exists() && GLOBE_CLOUDVIEW_INSTALLDIR.exists();
    }


    public final static boolean isSwYmCloudView() {
        return SWYM_CLOUDVIEW_DATADIR.exists() && SWYM_CLOUDVIEW_INSTALLDIR.exists();
    }

    public final static boolean isSXIInstall() {
        return SXI_CLOUDVIEW_INSTALLDIR.exists() && SXI_CLOUDVIEW_DATADIR.exists(); 
    }

    public final static boolean isE4All() {
        // Each getter scans /home/data/RTV again, so this check walks the directory twice.
        return getE4ALLTomcatCASDir() != null && getE4ALLTomcatNoCASDir() != null;
    }

    public final static File getNglCon001CloudViewInstallDir() {
        if (!isNglCon001()) {
            // Fails fast instead of returning a path under a directory that is not on this
            // machine.
            throw new IllegalStateException("You are not on nglcon001 machine");
        }
        return new File(NGLCON001_CV_DIR, "installDir");
    }

    public final static File getNglCon001CloudViewDataDir() {
        if (!isNglCon001()) {
            throw new IllegalStateException("You are not on nglcon001 machine");
        }
        return new File(NGLCON001_CV_DIR, "dataDir");
    }

    public static final File getSXIInstallDir() {
        return SXI_CLOUDVIEW_INSTALLDIR;
    }

    public static final File getSXIDataDir() {
        return SXI_CLOUDVIEW_DATADIR;
    }

    public final static File getE4ALLTomcatCASDir() {
        // E4All Tomcat directories sit one level below this parent, for example
        // /home/data/RTV/x/apache-tomcat.
        File tomcatDirParent = new File("/home/data/RTV/");

        if(!tomcatDirParent.exists()) {
            return null;
        }

        // The first child matching the test below is returned; File.listFiles gives no fixed
        // order, so with several matches which one wins is not fixed.
        for(File f : tomcatDirParent.listFiles()) {
            if(f.exists() && f.isDirectory()) {
                File tomcatCASDir = new File(f, "apache-tomcat");
                // A child counts only if it holds apache-tomcat with webapps/3DSpace deployed; a
                // bare apache-tomcat directory is skipped.
                if(tomcatCASDir.exists() && new File(tomcatCASDir, "webapps/3DSpace").exists()) {
                    return tomcatCASDir;
                }
            }
        }

        return null;
    }

    public final static File getE4ALLTomcatNoCASDir() {
        File e4ALLTomcatCASDir = getE4ALLTomcatCASDir();

        if(e4ALLTomcatCASDir == null) {
            return null;
        }

        // The non-CAS Tomcat is a sibling of the CAS one: for /home/data/RTV/x/apache-tomcat it is
        // /home/data/RTV/x/apache-tomcatNoCAS.
        File tomcatnocasdir = new File(e4ALLTomcatCASDir.getParentFile(), "apache-tomcatNoCAS");
        if(!tomcatnocasdir.exists()) {
            return null;
        } else {
            return tomcatnocasdir;
        }

    }

    public final static File getE4ALLSXIInstallDir() {
        File tomcatDir = getE4ALLTomcatCASDir();

        if(tomcatDir == null) {
            return null;
        }

        // Also resolved beside the CAS Tomcat, e.g. /home/data/RTV/x/advancedsearch/linux_a64/cv;
        // null whenever the Tomcat or this directory is missing.
        File sxiDir = new File(tomcatDir.getParentFile(), "advancedsearch/linux_a64/cv");
        if(sxiDir.exists()) {
            return sxiDir;
        }
        return null;
    }

    public final static File getE4ALLSXIDataDir() {
        File sxiInstall = getE4ALLSXIInstallDir();
        if(sxiInstall == null) {
            return null;
        }
        // Null is returned if the install directory or its data child does not exist, so callers
        // must check for null.
        File sxiData = new File(sxiInstall, "data");
        if(sxiData.exists()) {
            return sxiData;
        }
        return null;
    }

    public final static File getEnoviaMetaDataPodTomcatCASDir() {
        return ENOVIA_TOMCAT_CAS_DIR;
    }

    public final static File getEnoviaMetaDataPodTomcatNoCASDir() {
        return ENOVIA_TOMCAT_NOCAS_DIR;
    }

    public final static File getGlobeCloudViewInstallDir() {
        return GLOBE_CLOUDVIEW_INSTALLDIR;
    }

    public final static File getGlobeCloudViewDataDir() {
        return GLOBE_CLOUDVIEW_DATADIR;
    }

    public final static File getSwYmCloudViewInstallDir() {
        return SWYM_CLOUDVIEW_INSTALLDIR;
    }

    public final static File getSwYmCloudViewDataDir() {
        return SWYM_CLOUDVIEW_DATADIR;
    }
}
