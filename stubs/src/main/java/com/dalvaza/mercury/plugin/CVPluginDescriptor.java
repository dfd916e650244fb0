/* Stand-in for the host platform's plug-in API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.plugin;

/** What the plug-in manager knows of an installed plug-in and its components. */
public class CVPluginDescriptor {

    public static class Plugin {
        /** The plug-in's name; here, the class path entry that holds the component. */
        public final String name;

        public Plugin(String name) {
            this.name = name;
        }

        /** A component of the plug-in, known by its class name. */
        public static class Component {
            public final String className;
            protected final Plugin plugin;

            public Component(Plugin plugin, String className) {
                this.plugin = plugin;
                this.className = className;
            }

            public String getFullyQualifiedName() {
                return className;
            }

            public Plugin getPlugin() {
                return plugin;
            }

            public CVComponentBuilder getBuilder() throws ClassNotFoundException {
                return getBuilder(null);
            }

            public CVComponentBuilder getBuilder(ClassLoader parentClassLoader) throws ClassNotFoundException {
                ClassLoader loader = parentClassLoader != null ? parentClassLoader : Component.class.getClassLoader();
                return new CVComponentBuilder(Class.forName(className, false, loader));
            }
        }
    }
}
