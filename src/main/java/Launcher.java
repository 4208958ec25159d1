/*
 * Starts another program's main method under a class loader built from a plain-text list of
 * classpath entries. Each line of the list has any leading home-directory token replaced by a
 * system property value, then becomes one or more URLs for a URLClassLoader and a segment of the
 * java.class.path property. The named class is loaded through that loader, falling back to the
 * system loader. Its static main is then invoked reflectively with the arguments after the first
 * two. An exception anywhere in this path prints a trace and exits with status 1.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public class Launcher {
    /**
     * Launches a java class, loading the jars from the specified classpath file.
     *
     * @param args args[0] - classpath file
     *             args[1] - class name to launch
     *             args[2+] - arguments to pass to the class
     */
    public static void main(String[] args) {

        // Two arguments are required; anything after them is forwarded unchanged to the launched
        // class.
        if (args.length < 2) {
            System.err.println("Usage: java Launcher <classpath-file>" +
                    " <main-class> [args]");
            System.exit(1);
        }

        String cpfile = args[0];
        String launchedClass = args[1];

        // Get home directories used to expand classpath entries
        String owbHome = System.getProperty("OWB_HOME");
        // An unset home becomes an empty string, so on a system whose separator is '/',
        // "$OWB_HOME/lib/x.jar" expands to "/lib/x.jar".
        if (owbHome == null) {
            owbHome = "";
        }
        String oraHome = System.getProperty("ORA_HOME");
        if (oraHome == null) {
            oraHome = "";
        }
        String jdkHome = System.getProperty("JDK_HOME");
        if (jdkHome == null) {
            jdkHome = "";
        }
        String oemHome = System.getProperty("OEM_HOME");
        if (oemHome == null) {
            oemHome = "";
        }
        String iasHome = System.getProperty("IAS_HOME");
        if (iasHome == null) {
            iasHome = "";
        }

        // get debug
        String debug = System.getProperty("DEBUG");
        int iDebugMode = 0;
        // Only a DEBUG value of "true", in any letter case, turns on the messages about missing
        // entries; any other value leaves them silent.
        if (debug != null) {
            if (debug.equalsIgnoreCase("true")) {
                iDebugMode = 1;
            }
        }

        try {
            File cpFile = new File(cpfile);
            if (!cpFile.exists()) {
                System.err.println("Cannot find classpath file " + cpfile);
                System.exit(1);
            }

            BufferedReader cpreader = new BufferedReader(new FileReader(cpFile));
            ArrayList cpList = new ArrayList();
            StringBuffer cpValue = new StringBuffer();
            String line;
            String file;

            while ((line = cpreader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#") || line.length() == 0) {
                    continue;
                }

                file = line;
                // Slashes are converted before prefix matching, so entries written with '/' work
                // on any platform.
                file = file.replace('/', File.separatorChar);

                // Each token is nine characters long, so substring(9) keeps everything after it; a
                // token is expanded only at the very start of the entry, and the first match wins.
                if (file.startsWith("$OWB_HOME")) {
                    file = owbHome + file.substring(9);
                } else if (file.startsWith("$ORA_HOME")) {
                    file = oraHome + file.substring(9);
                } else if (file.startsWith("$JDK_HOME")) {
                    file = jdkHome + file.substring(9);
                } else if (file.startsWith("$OEM_HOME")) {
                    file = oemHome + file.substring(9);
                } else if (file.startsWith("$IAS_HOME")) {
                    file = iasHome + file.substring(9);
                }

                // add to classloader only when this file exists;
                File filelib = new File(file);
                // A missing entry is dropped rather than stopping the launch, and is reported only
                // in debug mode.
                if (!filelib.exists()) {
                    if (iDebugMode != 0) {
                        if (file.endsWith(".jar")) {
                            System.out.println("####[Launcher]:  Error! Cannot find and load the jar file '" +
                                               file +
                                               "'. " +"OWB application may not be launched due to this error.");
                        } else {
                            System.out.println("####[Launcher]:  Error! Cannot find the directory '" +
                                               file +
                                               "' and the jar files under this directory." +
                                               " OWB application may not be launched due to this error.");
                        }
                    }
                    continue;
                } else if (filelib.isDirectory()) {
                    // add *.jar under an existing directory
                    File[] jars = filelib.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase().endsWith(".jar");
                        }
                    });
                    // A directory holding jars contributes only those jars. An existing directory
                    // with none falls through and is added itself, so classes can still be loaded
                    // from it.
                    if (jars.length > 0) {
                        for (int i=0, len=jars.length; i<len; i++) {
                            cpList.add(jars[i].toURL());
                            cpValue.append(jars[i]);
                            cpValue.append(File.pathSeparator);
                        }
                        continue;
                    }
                }
                // either the file or directory
                cpList.add(filelib.toURL());
                cpValue.append(filelib);
                cpValue.append(File.pathSeparator);
            }
            cpreader.close();

            // The property is rebuilt from the expanded entries only, with a trailing separator,
            // so the launched program sees those paths when it reads java.class.path.
            System.setProperty("java.class.path", cpValue.toString());
            URL[] urls = new URL[cpList.size()];
            URLClassLoader cl = new URLClassLoader((URL[])cpList.toArray(urls));

            // Arguments from index 2 onward become the launched program's arguments; with exactly
            // two arguments this array is empty.
            String[] newArgs = new String[args.length - 2];
            System.arraycopy(args, 2, newArgs, 0, newArgs.length);
            Class cls = null;

            try {
                // A load failure is only printed here, leaving cls null so the system loader is
                // tried next.
                cls = cl.loadClass(launchedClass);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cls == null) {
                System.out.println("**** dynamic classloader failed. try SystemClassloader... ");
                // If the system loader also fails, its exception goes to the outer handler.
                cls = ClassLoader.getSystemClassLoader().loadClass(launchedClass);
                if (cls == null) {
                    System.out.println("**** SystemClassloader failed. ");
                }
            }

            // The context loader is the built loader even when the class came from the system
            // loader, so lookups through the context loader search the listed entries.
            Thread.currentThread().setContextClassLoader(cl);
            // The class must itself declare main with a String[] parameter, and main must be
            // static because it is invoked with a null target. Wrapping newArgs in an Object[]
            // passes it as that single parameter.
            Method mainMethod = cls.getDeclaredMethod("main", newArgs.getClass());
            mainMethod.invoke(null, new Object[]{newArgs});
        } catch (Exception e) {
            // Exceptions thrown by the launched main also end up here, wrapped in
            // InvocationTargetException.
            e.printStackTrace();
            System.out.println(e.toString());
            System.exit(1);
        }
    }
}
