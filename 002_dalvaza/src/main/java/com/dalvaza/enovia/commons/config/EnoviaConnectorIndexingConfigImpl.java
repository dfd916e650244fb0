/*
 * Wraps a configuration class that is reachable only through reflection. The constructor looks up
 * ten public no-argument getters on the Class held by the given EnoviaConnectorIndexingConfig.
 * Each accessor later invokes one of them on a caller-supplied instance and casts the result.
 * Because the lookups happen once, a missing getter fails construction rather than the first read,
 * and every lookup, invoke or cast failure is rethrown unchecked.
 */
package com.dalvaza.enovia.commons.config;

import java.lang.reflect.Method;

class EnoviaConnectorIndexingConfigImpl {

	/**
	 * Supplies the Class whose getters are resolved; the objects actually read are passed to each
	 * accessor, so they must be instances of that Class for invoke to succeed.
	 */
	private final EnoviaConnectorIndexingConfig enoviaConnectorIndexingConfig;

    /**
     * Method handles resolved once in the constructor and reused by the matching accessor below.
     */
    private final Method mthgetMethods;

    private final Method mthgetIndexFilesAsSeparateDocuments;

    private final Method mthgetIndexBusinessObjects;

    private final Method mthgetFullIndexingMode;

    private final Method mthgetIndexSecurity;

    private final Method mthgetSecurityIndexType;

    private final Method mthgetTenant;

    private final Method mthgetIndexFiles;

    private final Method mthisIndexingACL;

    private final Method mthgetSecurityFullScanFrequence;

	public EnoviaConnectorIndexingConfigImpl(EnoviaConnectorIndexingConfig enoviaConnectorIndexingConfig) {
		this.enoviaConnectorIndexingConfig = enoviaConnectorIndexingConfig;
        try {
            // Class.getMethod finds only public methods, inherited ones included, and here only
            // the versions with no parameters; a NoSuchMethodException for any one name aborts
            // construction.
            final Class<?> clsEnoviaConnectorIndexingConfig = this.enoviaConnectorIndexingConfig.clsEnoviaConnectorIndexingConfig;
            mthgetMethods = clsEnoviaConnectorIndexingConfig.getMethod("getMethods");
            mthgetIndexFilesAsSeparateDocuments = clsEnoviaConnectorIndexingConfig.getMethod("getIndexFilesAsSeparateDocuments");
            mthgetIndexBusinessObjects = clsEnoviaConnectorIndexingConfig.getMethod("getIndexBusinessObjects");
            mthgetFullIndexingMode = clsEnoviaConnectorIndexingConfig.getMethod("getFullIndexingMode");
            mthgetIndexSecurity = clsEnoviaConnectorIndexingConfig.getMethod("getIndexSecurity");
            mthgetSecurityIndexType = clsEnoviaConnectorIndexingConfig.getMethod("getSecurityIndexType");
            mthgetTenant = clsEnoviaConnectorIndexingConfig.getMethod("getTenant");
            mthgetIndexFiles = clsEnoviaConnectorIndexingConfig.getMethod("getIndexFiles");
            mthisIndexingACL = clsEnoviaConnectorIndexingConfig.getMethod("isIndexingACL");
            mthgetSecurityFullScanFrequence = clsEnoviaConnectorIndexingConfig.getMethod("getSecurityFullScanFrequence");
        } catch (Exception e) {
            // Construction fails with an unchecked exception whose cause is the original
            // reflection error.
            throw new RuntimeException(e);
        }
	}
	
    /**
     * A null instance, an instance of another class, or an exception thrown by the getter itself
     * all come back as RuntimeException; for the last case the cause is an
     * InvocationTargetException.
     */
    public String[] getMethods(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            // The cast is inside the try, so a getter returning another type is wrapped rather
            // than thrown as a bare ClassCastException; a null result passes through as null.
            return (String[]) mthgetMethods.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns Boolean, so a null from the target reaches the caller, and unboxing it there to
     * boolean would throw.
     */
    public Boolean getIndexFilesAsSeparateDocuments(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            return (Boolean) mthgetIndexFilesAsSeparateDocuments.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getIndexBusinessObjects(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            return (Boolean) mthgetIndexBusinessObjects.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getFullIndexingMode(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            return (Boolean) mthgetFullIndexingMode.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getIndexSecurity(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            return (Boolean) mthgetIndexSecurity.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getSecurityIndexType(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            return (String) mthgetSecurityIndexType.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getTenant(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            return (String) mthgetTenant.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getIndexFiles(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            return (Boolean) mthgetIndexFiles.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean isIndexingACL(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            return (Boolean) mthisIndexingACL.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The target must return exactly an Integer; a Long or other Number fails the cast and is
     * wrapped.
     */
    public Integer getSecurityFullScanFrequence(final Object enoviaConnectorIndexingConfigInstance) {
        try {
            return (Integer) mthgetSecurityFullScanFrequence.invoke(enoviaConnectorIndexingConfigInstance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
