/* Stand-in for the host platform's configuration reader: master files are XML files in the folder named by the key configDir. */
package com.dalvaza.bee;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXB;

import com.dalvaza.datamodel.v10.DataModelList;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;
import com.dalvaza.mercury.mami.deploy.v10.BuildGroupConfigList;

/** Reads the platform's master configuration files. */
public class ConfigurationReader {
    private static final Map<String, Class<?>> MASTER_FILES = new HashMap<String, Class<?>>();
    static {
        MASTER_FILES.put("Connectors.xml", ConnectorList.class);
        MASTER_FILES.put("BuildGroups.xml", BuildGroupConfigList.class);
        MASTER_FILES.put("DataModels.xml", DataModelList.class);
    }

    /** The master file, in the folder named by Queen's key configDir. */
    public static File getMasterFile(String fileName) {
        try {
            return new File(Queen.getKey("configDir").toString(), fileName);
        } catch (KeyNotFoundException e) {
            throw new IllegalStateException("no configDir to read " + fileName + " from", e);
        }
    }

    /** The content of a master file, read from the folder named by Queen's key configDir. */
    public static Object getMasterFileContent(String fileName) {
        Class<?> type = MASTER_FILES.get(fileName);
        if (type == null) {
            throw new IllegalArgumentException("unknown master file " + fileName);
        }
        return JAXB.unmarshal(getMasterFile(fileName), type);
    }
}
