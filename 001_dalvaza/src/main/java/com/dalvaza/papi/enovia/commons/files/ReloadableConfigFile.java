/*
 * Loads a configuration object from a ReloadableFile by reading the whole resource as UTF-8 text
 * and passing it to a Serializer, whose result is returned. Callers poll isNewVersionAvailable()
 * and call get() again to reload; each get() goes through ReloadableFile.getInputStream(), which
 * also resets that file's check timestamps.
 */
package com.dalvaza.papi.enovia.commons.files;

import com.dalvaza.papi.enovia.commons.serialization.Serializer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class ReloadableConfigFile<C> {

    private final ReloadableFile file;
    private final Serializer<C> serializer;

    public ReloadableConfigFile(final ReloadableFile file,
            final Serializer<C> serializer) {
        this.file = file;
        this.serializer = serializer;
    }

    public boolean isNewVersionAvailable() {
        return this.file.isNewVersionAvailable();
    }

    public String getURL() {
        return file.getURL();
    }

    @SuppressWarnings("resource")
    public C get() throws Exception {
        final InputStream resource = file.getInputStream();
        final String xml = IOUtils.toString(resource, StandardCharsets.UTF_8);
        resource.close();
        return this.serializer.deserialize(xml);
    }

}
