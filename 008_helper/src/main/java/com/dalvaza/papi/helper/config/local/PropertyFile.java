/*
 * Keeps configuration in an in-memory java.util.Properties backed by an XML properties file named
 * after the source. The constructor loads the file if it exists, the setters and clear change only
 * memory, and persistentStore writes the whole set back over the file. Lists are flattened into
 * numbered keys, so setValueList and getValueList share the key.index scheme.
 */
package com.dalvaza.papi.helper.config.local;

import com.dalvaza.papi.helper.InvalidConnectorNameException;
import com.dalvaza.papi.helper.config.ConfigApiException;
import com.dalvaza.papi.helper.config.EditableConfigApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class PropertyFile implements EditableConfigApi
{
    /**
     * Target file, sourceName plus .xml in the given directory; read by the constructor and
     * written only by persistentStore.
     */
    private File file;
    private Properties props;

    // Separates a key from the index of one of its list values, e.g. key.0
    private final static String SEPARATOR = ".";

    public PropertyFile(final String sourceName, final File directory) throws Exception
    {
        // Check if directory is a directory
        if (!directory.isDirectory())
            throw new ConfigApiException("bad directory name");

        // For example, source app in directory conf gives conf/app.xml.
        this.file = new File(directory, sourceName + ".xml");
        this.props = new Properties();

        // A missing file leaves the properties empty, so a first run starts blank; other IO or XML
        // errors propagate out of the constructor.
        try
        {
            FileInputStream file = new FileInputStream(this.file);
            this.props.loadFromXML(file);
            file.close();
        }
        catch (FileNotFoundException e)
        {
            // If file not found don't throw exception
        }
    }

    /**
     * Overwrites the file with every current property; any failure is wrapped in
     * ConfigApiException.
     */
    public void persistentStore() throws ConfigApiException
    {
        // Try to store the config XML File
        try
        {
            FileOutputStream out = new FileOutputStream(this.file);
            this.props.storeToXML(out, "Config API Save");
            out.close();
        }
        catch (Exception e)
        {
            throw new ConfigApiException(e);
        }
    }

    public void setValue(final String key, final String value) throws ConfigApiException
    {
        this.props.setProperty(key, value);
    }

    /**
     * Stored as key.0, key.1 and so on. Writing a shorter list removes older higher indexes,
     * so getValueList reads only the new values.
     */
    public void setValueList(final String key, final String[] values) throws ConfigApiException
    {
        int i = 0;
        for (String value : values)
        {
            this.props.setProperty(key + PropertyFile.SEPARATOR + i, value);
            i++;
        }
        // For example, if key.0 to key.2 existed and two values are written, key.0 and key.1 are
        // overwritten, then key.2 is removed and the loop stops at the missing key.3. Cleanup
        // stops at the first gap, so indexes after a gap remain.
        while (this.props.containsKey(key + PropertyFile.SEPARATOR + i))
        {
            this.props.remove(key + PropertyFile.SEPARATOR + i);
            i++;
        }
    }

    public Map getConf() throws ConfigApiException, InvalidConnectorNameException
    {
        return null;
    }

    /**
     * Returns null when the key is absent; list entries live under key.index, so a list's bare key
     * is not found here.
     */
    public String getValue(String key) throws ConfigApiException, InvalidConnectorNameException
    {
        return this.props.getProperty(key);
    }

    public String[] getValueList(String key) throws ConfigApiException, InvalidConnectorNameException
    {
        ArrayList<String> result = new ArrayList<String>();
        // Reads key.0, key.1 and so on up to the first missing index; no entries give an empty
        // array.
        for (int i = 0; this.props.containsKey(key + PropertyFile.SEPARATOR + i); i++)
        {
            result.add(this.props.getProperty(key + PropertyFile.SEPARATOR + i));
        }
        return result.toArray(new String[result.size()]);
    }

    public void clear() throws ConfigApiException
    {
        // Empties memory only; the file keeps its contents until persistentStore.
        this.props.clear();
    }
}
