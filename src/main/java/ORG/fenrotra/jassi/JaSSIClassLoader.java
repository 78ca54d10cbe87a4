package ORG.fenrotra.jassi;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

public class JaSSIClassLoader extends ClassLoader
{
    Hashtable cache = new Hashtable(25);

    private byte[] loadClassData(String name)
    {
        File f = new File(name + ".class");
        long len = f.length();
        byte[] data = new byte[(int)len];

        try
        {
            FileInputStream class_in;
            class_in = class_in = new FileInputStream(name + ".class");
            try
            { class_in.read(data, 0, (int) len); }
            finally
            { class_in.close(); }
            return data;
        }
        catch (Exception e)
        { return null; }

    }

    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        byte[] data;
        Class c = (Class) cache.get(name);

        // We've already saved the Class object
        // so we can skip reading the bytes.
        if (c != null)
            return c;

        synchronized (this)
        {
            c = (Class) cache.get(name);
            if (c != null)
                return c;

            data = loadClassData(name);

            // If we can't get the bytes, this must be a
            // system class.  Use findSystemClass() to
            // load the appropriate system class.
            if (data == null)
            {
                try
                {
                    c = findSystemClass(name);
                    if (resolve)
                        resolveClass(c);

                    // Save the Class object for finding it
                    // the next time.
                    cache.put(name, c);
                    return c;
                }
                // Error!  Report that class not found.
                catch (Exception e)
                { throw new ClassNotFoundException(); }
            }
            // We've got the class data bytes.
            // Turn that into a Class
            else
            {
                c = defineClass(data, 0, data.length);
                // Save the Class object for most efficiently finding
                // it the next time.
                cache.put(name, c);
            }
        }

        //Resolve the Class.
        if (resolve)
            resolveClass(c);

        return c;
    }

}
