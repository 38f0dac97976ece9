package com.obtazo.android.biu.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

/**
 * The utility class that helps to get system properties.
 * 
 */
@SuppressWarnings("rawtypes")
public final class SystemHelper {
    /** The tag string of this debug trace */
    private static final String TAG = "SystemHelper";

    /**
     * A helper method to form a file copy.
     * 
     * Stores a File object into the application's world readable local storage
     * 
     * In Android, a file must be read into an InputStream in order to be loaded
     * into the application's private
     * storage. To get a real path of the File, getPath() must be used.
     * 
     * @param Uri
     *            Location of the file to store
     * @exception IOException
     *                Throws when a file copy fails.
     * @return The absolute path of the stored file
     */
    public static String copyFileToWorldReadable(Context context, Uri uri) throws IOException {
        // The URI path is opened as a local file, so this expects a file: URI. The copy goes into
        // the app's files directory under the last path segment, replacing any file of that name.
        File realFile = new File(uri.getPath());
        FileInputStream fis = new FileInputStream(realFile);
        String basename = uri.getLastPathSegment();
        try {
            OutputStream os = context.openFileOutput(basename, Context.MODE_WORLD_READABLE);
            try {
                copyFile(fis, os);
            } finally {
                os.close();
            }
        } finally {
            fis.close();
        }
        return context.getFileStreamPath(basename).getAbsolutePath();
    }

    /**
     * A simple utility that copies the input stream to the output stream.
     * 
     * @param InputStream
     *            to read a file to copy
     * @param OutStream
     *            to write a file to output
     * @exception IOException
     *                Throws when a stream operation fails.
     */
    public static void copyFile(InputStream is, OutputStream os) throws IOException {
        // Copies until end of stream. Neither stream is closed here; closing is left to the
        // caller.
        byte[] buffer = new byte[1024];
        int readCount = 0;

        while (true) {
            readCount = is.read(buffer);
            if (readCount == -1) {
                break;
            }
            os.write(buffer, 0, readCount);
        }
    }

    /**
     * Executes an Unix command.
     * 
     * Use Runtime.exec() to do something like 'rm -r'. The command output is
     * written to the debug log.
     * 
     * @param String
     *            indicating a command to run
     * @see Runtime#exec(String)
     * @see Runtime#exec(String[])
     */
    public static void ExecuteCommand(String str) {
        Runtime rt = Runtime.getRuntime();
        try {
            // Runtime.exec(String) splits on whitespace and starts the program without a shell, so
            // pipes, redirects and quotes are not interpreted. Only stdout is logged, and an
            // IOException is printed rather than passed on.
            Process proc = rt.exec(str);
            String output = convertStreamToString(proc.getInputStream());
            Log.d(TAG, output);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts an input stream to a string.
     * 
     * Reads the stream as UTF-8 and closes it afterwards. Returns an empty
     * string for a null stream.
     * 
     * @param InputStream
     *            To convert a string
     * @exception IOException
     *                Throws if a stream operation fails.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        // Decodes as UTF-8 and closes the stream in finally, even when reading fails. A null
        // stream gives "".
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * A utility to execute a command with a root permission.
     * 
     * This method runs a shell command with a root (super user) permission
     * via "su -c" and returns the started process.
     * 
     * @param String
     *            indicating a command to run
     * @see Runtime#exec(String)
     * @see Runtime#exec(String[])
     */
    public static Process sudo(String command) throws IOException {
        // The whole command is one argument after "-c", so the shell started by su parses it,
        // quotes and operators included. That is why paths are wrapped with shellQuote. The caller
        // owns the returned process and its streams.
        String cmd = "su";
        String cmds[] = new String[3];
        cmds[0] = cmd;
        cmds[1] = "-c";
        cmds[2] = command;
        Process proc = Runtime.getRuntime().exec(cmds);
        return proc;
    }

    /** Wraps a path in single quotes so the shell treats it as one literal argument. */
    private static String shellQuote(String path) {
        // Inside single quotes only ' itself is special: it is closed, emitted escaped, and
        // reopened. For example, it's becomes 'it'\''s'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    public boolean checkSu() {
        try {
            Process proc = sudo("su && echo 1");
            proc.getOutputStream().close();

            DataInputStream stdin = new DataInputStream(proc.getInputStream());

            proc.waitFor();

            StringBuffer msg = new StringBuffer();
            BufferedReader reader = null;
            try {
                String line = new String();
                reader = new BufferedReader(new InputStreamReader(stdin));
                while ((line = reader.readLine()) != null) {
                    msg.append(line).append('\n');
                }
            } finally {
                if (reader != null)
                    reader.close();
            }
            proc.destroy();
            // True only when the trimmed output is exactly "1"; any other output or any exception
            // gives false.
            return (msg.toString().trim().equals("1")) ? true : false;

        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {

            ex.printStackTrace();
        }
        return false;
    }

    public static boolean su_isExistingFile(File dir) {
        try {
            Process proc = sudo("ls " + shellQuote(dir.getPath()));
            DataInputStream stdin = new DataInputStream(proc.getInputStream());
            DataInputStream stderr = new DataInputStream(proc.getErrorStream());
            StringBuffer errorMsg = new StringBuffer();
            StringBuffer msg = new StringBuffer();
            {
                BufferedReader reader = null;
                BufferedReader errorReader = null;
                try {
                    String line = new String();
                    reader = new BufferedReader(new InputStreamReader(stdin));
                    while ((line = reader.readLine()) != null) {
                        msg.append(line).append('\n');
                    }
                    errorReader = new BufferedReader(new InputStreamReader(stderr));
                    while ((line = errorReader.readLine()) != null) {
                        errorMsg.append(line).append('\n');
                    }
                } finally {
                    if (reader != null)
                        reader.close();
                    if (errorReader != null)
                        errorReader.close();
                }
            }
            proc.destroy();
            // Any stderr output counts as not existing. Otherwise ls must print something, so an
            // existing empty directory also gives false.
            if (errorMsg.length() > 0)
                return false;
            return (msg.length() != 0);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static InputStream su_openFileReadStream(File file) {
        InputStream fis;
        try {
            // This first run discards the contents so that stderr can be read to the end.
            Process proc = sudo("cat " + shellQuote(file.getPath()) + " >/dev/null");
            DataInputStream stderr = new DataInputStream(proc.getErrorStream());
            StringBuffer msg = new StringBuffer();
            BufferedReader reader = null;
            try {
                String line = new String();
                reader = new BufferedReader(new InputStreamReader(stderr));
                while ((line = reader.readLine()) != null) {
                    msg.append(line).append('\n');
                }
            } finally {
                if (reader != null)
                    reader.close();

            }
            proc.destroy();
            // Any stderr output from cat makes this return null.
            if (msg.length() > 0)
                return null;
            fis = sudo("cat " + shellQuote(file.getPath())).getInputStream();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return fis;
    }

    public static OutputStream su_openOutputStream(File file) {
        try {

            // The shell redirect creates or truncates the target file.
            Process proc = sudo("cat >" + shellQuote(file.getPath()));

            // Only write(int) is overridden, so bulk writes go through OutputStream's byte-by-byte
            // default. close() ends cat's stdin, waits for cat to exit, then destroys the process.
            class StdinOutputStream extends OutputStream {
                private final OutputStream mStream;
                private Process            mProcess;

                StdinOutputStream(Process proc) {
                    mStream = new DataOutputStream(proc.getOutputStream());
                    mProcess = proc;
                }

                @Override
                public void write(int oneByte) throws IOException {
                    mStream.write(oneByte);
                }

                ;

                @Override
                public void close() throws IOException {
                    mStream.close();
                    try {
                        mProcess.waitFor();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    mProcess.destroy();
                }
            }
            return new StdinOutputStream(proc);

        } catch (IOException ex) {
            ex.printStackTrace();
            // Null when su cannot be started.
            return null;
        }
    }

    /**
     * Returns false when interrupted and true after the full wait.
     */
    public static boolean sleep(long miliseconds) {
        try {
            Thread.sleep(miliseconds);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /** Triggers a full scan on the external storage device.
     * 
     * Platform: Android OS on all platforms
     * 
     * @param context Context of the main application
     */
    public static void triggerFullSDCardScan(Context context) {
        String status = Environment.getExternalStorageState();

        // Only a mounted medium, read-write or read-only, gets the broadcast; otherwise nothing is
        // sent.
        if (!Environment.MEDIA_MOUNTED.equals(status) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            return;
        }
        String actionName = Intent.ACTION_MEDIA_MOUNTED;

        try {
            File sd = Environment.getExternalStorageDirectory();

            Intent intent = new Intent(actionName, Uri.parse("file://" + sd));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("SystemHelper", e.getMessage());
        }

    }

    /** Gets a string value of the given property name.
     * 
     * Platform: Android OS on all platforms
     * 
     * @param propertyName String of the system property name to get
     * @see android.os.SystemProperties#get(String), android.os.SystemProperties#get(String, String)
     * @return String value of the property
     */
    public static String getSystemProperty(String propertyName) {
        String propertyValue = "";

        try {
            Class cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", String.class);
            // The receiver argument is ignored for static methods. Any reflection failure is
            // logged, and "" is returned.
            propertyValue = (String) method.invoke(cl, propertyName);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get the property-name: " + propertyName, e);
        }
        return propertyValue;
    }

    /**
     * Synchronized on the class. Returns null on any failure, including an app label given as a
     * plain string, where labelRes is 0 and getString throws.
     */
    public synchronized static String getAppName(Context context) {
        String name = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo;
            int stringId = packageInfo.labelRes;
            name = context.getResources().getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

}
