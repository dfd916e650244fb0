/* Stand-in for the host platform's plug-in API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.dalvaza.mercury.component.CVComponent;

/**
 * Finds components among the classes of the class path (the platform would look in its installed
 * plug-ins): every concrete class under com.dalvaza that is a CVComponent.
 */
public class CVPluginManager {
    private static CVPluginManager instance;
    private List<CVPluginDescriptor.Plugin.Component> components;

    public static synchronized CVPluginManager getCurrentInstance() {
        if (instance == null) {
            instance = new CVPluginManager();
        }
        return instance;
    }

    public CVPluginDescriptor.Plugin.Component getComponent(String className) throws ClassNotFoundException {
        Class.forName(className, false, CVPluginManager.class.getClassLoader());
        return new CVPluginDescriptor.Plugin.Component(new CVPluginDescriptor.Plugin("classpath"), className);
    }

    public CVComponentBuilder getComponentBuilder(String className, ClassLoader classLoader) throws ClassNotFoundException {
        return getComponent(className).getBuilder(classLoader);
    }

    /** The components that are, extend or implement the named type; the component of that very class comes first. */
    public List<CVPluginDescriptor.Plugin.Component> getAllComponents(String typeName) throws Exception {
        ClassLoader loader = CVPluginManager.class.getClassLoader();
        Class<?> type = Class.forName(typeName, false, loader);
        List<CVPluginDescriptor.Plugin.Component> result = new ArrayList<CVPluginDescriptor.Plugin.Component>();
        for (CVPluginDescriptor.Plugin.Component c : scan()) {
            try {
                Class<?> found = Class.forName(c.className, false, loader);
                if (type.isAssignableFrom(found)) {
                    result.add(found == type ? 0 : result.size(), c);
                }
            } catch (Throwable e) {
                // a class that can't be loaded is no usable component
            }
        }
        return result;
    }

    private synchronized List<CVPluginDescriptor.Plugin.Component> scan() throws IOException {
        if (components != null) {
            return components;
        }
        List<CVPluginDescriptor.Plugin.Component> found = new ArrayList<CVPluginDescriptor.Plugin.Component>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File f = new File(entry);
            CVPluginDescriptor.Plugin plugin = new CVPluginDescriptor.Plugin(entry);
            List<String> names = new ArrayList<String>();
            if (f.isDirectory()) {
                Path root = f.toPath();
                try (Stream<Path> s = Files.walk(root)) {
                    s.filter(p -> p.toString().endsWith(".class"))
                     .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            } else if (f.isFile() && entry.endsWith(".jar")) {
                try (ZipFile zip = new ZipFile(f)) {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                        names.add(e.nextElement().getName());
                    }
                }
            }
            for (String name : names) {
                if (!name.startsWith("com/dalvaza/") || !name.endsWith(".class") || name.contains("$")) {
                    continue;
                }
                String className = name.substring(0, name.length() - 6).replace('/', '.');
                try {
                    Class<?> c = Class.forName(className, false, CVPluginManager.class.getClassLoader());
                    if (CVComponent.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                        found.add(new CVPluginDescriptor.Plugin.Component(plugin, className));
                    }
                } catch (Throwable e) {
                    // skipped: not loadable here
                }
            }
        }
        components = found;
        return found;
    }
}
