package ORG.fenrotra.dbbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/*
 * Entry point which either starts the configured PEARS interface class or
 * passes console input to an external ssdot process, logging errors to disk
 * and exiting the VM when done.
 */
public class SSDOT {
    /**
     * Gets a String representing an executable version of SSDOT for your native
     * file system.
     *
     * @return String
     */
    public String getSsdotExecutable() {
        return ssdotExecutable;
    }

    /**
     * Gets the name of the resource bundle (properties file).
     *
     * @see {@link java.util.ResourceBundle}
     * @return String
     */
    public String getMessageBundleName() {
        return messageBundleName;
    }

    /**
     * Always returns null.
     *
     * @return ResourceBundle
     */
    public ResourceBundle getMessages() {
        return null;
    }

    /**
     * Sets the path to the executable version of SSDOT for your native file system
     *
     * @param executable
     *            String
     */
    public void setSsdotExecutable(String executable) {
        ssdotExecutable = executable;

        File file = new File(ssdotExecutable);
        if (file.exists()) {
        }

        // The path is made absolute against the working directory but not normalized. For example,
        // "../exes/ssdot" run from /opt/app/bin becomes "/opt/app/bin/../exes/ssdot".
        ssdotExecutable = file.getAbsolutePath();
    }

    /**
     * Sets the file system resource bundle (properties file) path
     *
     * @see {@link java.util.ResourceBundle}
     * @param name
     *            String
     */
    public void setMessageBundleName(String name) {
        messageBundleName = name;
    }

    /**
     * Ignored; messages are resolved through the StringResolver.
     *
     * @param messages
     */
    public void setMessages(ResourceBundle messages) {
    }

    /**
     * Exits the VM.
     */
    public static void exitSsdot() {
        // The exit status is 0 on every path, including after errors that main catches.
        System.exit(0);
    }

    /**
     * Writes a note to the ssdot log file.
     *
     * @param e
     * @param resKey
     * @throws IOException
     * @throws FileNotFoundException
     */
    public void logEvent(Exception e, String resKey) throws IOException,
            FileNotFoundException {
        // LOG_FILE is relative to the working directory. Each entry has the date, the message for
        // resKey, the exception message and the stack trace.
        File file = new File(LOG_FILE);
        PrintWriter out = new PrintWriter(new FileOutputStream(file
                .getAbsolutePath(), true));
        out.print(resolver.resolve(new Date()) + " ");
        out.print(getLocalizedString(resKey));
        out.print(System.getProperty("line.separator"));
        out.print(e.getLocalizedMessage());
        out.print(System.getProperty("line.separator"));
        e.printStackTrace(out);
        out.close();
    }

    /**
     * @param args
     * @throws Exception
     *             if the process terminates unexpectedly.
     */
    public static void main(String[] args) throws Exception {
        SSDOT ssdot = new SSDOT();
        if (args.length >= 1) {
            // getLocalizedString keeps using the bundle the resolver was created with. This name
            // is only passed on to the interface class constructor.
            ssdot.setMessageBundleName(args[0]);
        }

        if (args.length >= 3) {
            // e.g., DbBuilderMessages fr FR
            String language = args[1];
            String country = args[2];
            Locale locale = new Locale(language, country);
            // setMessages ignores the bundle, but getBundle still throws MissingResourceException
            // if no bundle of that name is found.
            ssdot.setMessages(ResourceBundle.getBundle(
                    ssdot.getMessageBundleName(), locale));
        } else {
            ssdot.setMessages(ResourceBundle.getBundle(ssdot
                    .getMessageBundleName()));
        }

        BufferedReader ttyIn = new BufferedReader(new InputStreamReader(
                System.in));

        System.out.println("\n\n\n");
        // If the user answers with the Newton response, pass console
        // input to an ssdot process; otherwise start the interface class.
        System.out.print(ssdot.getLocalizedString("prompt.message"));
        // At end of input, readLine returns null and the program exits.
        String response = ttyIn.readLine();
        if (response == null) {
            exitSsdot();
        }
        response = response.trim();
        String compare = ssdot.getLocalizedString("newton.response");
        if (compare == null) {
            compare = "newton";
        }
        compare = compare.trim();
        // The comparison ignores case and surrounding spaces on both sides.
        if (compare.equalsIgnoreCase(response)) {
            System.out.println(ssdot
                            .getLocalizedString("newton.exec.message"));
            String ssdotScript = ssdot.getLocalizedString("ssdot.executable");
            if (ssdotScript == null) {
                if (System.getProperty("os.name").indexOf("Win") == -1) {
                    ssdotScript = "../exes/ssdot";
                } else {
                    ssdotScript = "../exes/ssdot.bat";
                }
            }
            newtonAdministration(ssdotScript, ttyIn);
        } else {
            try {
                //create commandLine object
                String className = ssdot
                        .getLocalizedString("pears.interface.class");
                if (className == null) {
                    className = "ORG.fenrotra.dbbuilder.PearsCommandLineInterface";
                }
                // The interface class needs a public constructor taking a single String, the
                // bundle name. It also needs a public no-argument method named below.
                Class[] parameterTypes = { className.getClass() };
                Class ssdotClass = Class.forName(className);
                Constructor constructor = ssdotClass
                        .getConstructor(parameterTypes);
                Object[] initArgs = { ssdot.getMessageBundleName() };
                Object ssdotCLI = constructor.newInstance(initArgs);

                String methodName = ssdot
                        .getLocalizedString("pears.interface.method");
                if (methodName == null) {
                    methodName = "doInterface";
                }
                Method main = ssdotClass.getMethod(methodName, null);
                try {
                    // Errors from the interface method are printed to the stream captured at class
                    // load. main then carries on to exitSsdot.
                    main.invoke(ssdotCLI, null);
                } catch (InvocationTargetException ite) {
                    // We just want to know where the problem occured
                    // and what the cause was.
                    out.println(ite.getLocalizedMessage());
                    ite.printStackTrace(out);
                } catch (Throwable t) {
                    out.println("**Fatal Error**");
                    t.printStackTrace(out);
                }
            } catch (ClassNotFoundException cnfe) {
                System.out.println(cnfe.getMessage());
                cnfe.printStackTrace();
                try {
                    ssdot.logEvent(cnfe, "exception.reflection");
                } catch (Exception illegal) {
                }
            } catch (NoSuchMethodException nsme) {
                System.out.println(nsme.getMessage());
                nsme.printStackTrace();
                try {
                    ssdot.logEvent(nsme, "exception.reflection");
                } catch (Exception illegal) {
                }
            } catch (Exception e) {
                System.out.println(ssdot.getLocalizedString("exception.unknown"));
                e.printStackTrace();
                // Only unexpected exceptions propagate, which skips exitSsdot. Reflection failures
                // are logged and end normally.
                throw e;
            }
        }

        exitSsdot();
    }

    /*
     * newtonAdministration
     * 
     * Starts the given ssdot executable and sends user input to it line by
     * line, while separate threads read its output.
     */
    private static void newtonAdministration(String ssdot, BufferedReader ttyIn)
            throws IOException {

        Runtime runtime = Runtime.getRuntime();

        // exec splits this string on whitespace, so a path containing spaces becomes several
        // arguments.
        Process process = runtime.exec(ssdot);
        OutputStream out = process.getOutputStream();

        /**
         * streams the ssdot output to standard out
         */
        Thread stdIn = new Thread(new ReadThread(process.getInputStream(), true));
        stdIn.start();

        /**
         * drains the ssdot error output without printing it
         */
        Thread stdErr = new Thread(new ReadThread(process.getErrorStream(), false));
        // Stderr is drained as well as stdout so the child does not block on a full pipe.
        stdErr.start();
        boolean running = true;
        String read = null;
        while (running) {
            read = ttyIn.readLine();
            // At end of console input, read is null and the loop stops.
            if (read == null) {
                break;
            }
            out.write(read.getBytes());
            out.write("\n".getBytes());
            out.flush();
            // The readers are checked only after a line has been sent. In practice the reader that
            // hits end of stream usually exits the VM first.
            if (!stdIn.isAlive() && !stdErr.isAlive()) {
                running = false;
            }
        }
        stdIn = null;
        stdErr = null;
        out.close();
        exitSsdot();
    }

    /*
     * Reads bytes from an input stream in a separate thread, optionally
     * printing them to standard out, and exits the VM at end of stream.
     */
    private static class ReadThread implements Runnable {
        InputStream is;
        boolean print;

        public ReadThread(InputStream is, boolean print) {
            this.is = is;
            this.print = print;
        }

        public void run() {
            try {
                // Output is read in 50-byte chunks and decoded with the default charset.
                byte[] buffer = new byte[50];
                int bytesRead = 0;
                boolean running = true;

                while ((bytesRead = is.read(buffer)) != -1) {

                    if (print) {
                        System.out.print(new String(buffer, 0, bytesRead));
                    }
                    buffer = new byte[50];
                }
                // End of either stream exits the whole VM with status 0, so whichever stream
                // closes first ends the program.
                exitSsdot();

            } catch (IOException e) {
            }
        }
    }

    private String ssdotExecutable;
    private String messageBundleName;
    private StringResolver resolver;
    /**
     * Captured at class initialization, so later System.setOut calls do not redirect it.
     */
    private static final PrintStream out = System.out;
    /**
     * Relative to the working directory. Registration also appends Bartlett output to this file.
     */
    public static String LOG_FILE = "ssdot_log";

    {
        messageBundleName = "DbBuilderMessages";

        ssdotExecutable = "../exes/ssdot-script.pl";

        // The resolver is a shared singleton, so this bundle name counts only if no resolver
        // exists yet in the VM.
        resolver = StringResolver.getResolver(messageBundleName);
    }

    /**
     * Method SSDOT.
     */
    public SSDOT() {
        super();
    }

    public String getLocalizedString(String key) {
        return resolver.resolve(key);
    }
}
