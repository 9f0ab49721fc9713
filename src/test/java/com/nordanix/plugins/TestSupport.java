/*
 * Helpers the tests share: writeGludebug writes the .gludebug file into external storage with the
 * given text, and clearStatics nulls static fields by reflection so plug-in classes look
 * uninitialised.
 */
package com.nordanix.plugins;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** What the tests share: the .gludebug switch, and a fresh process's empty plug-in state. */
public class TestSupport
{
    public static void writeGludebug(String properties) throws Exception
    {
        // Replaces any earlier file rather than appending to it.
        FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), ".gludebug"));
        out.write(properties.getBytes("UTF-8"));
        out.close();
    }

    /** Sets the named static fields to null, as in a process where nothing was initialised yet. */
    public static void clearStatics(Class<?> c, String... names) throws Exception
    {
        for (String name : names)
        {
            // Finds only fields declared on c itself, not inherited ones, and throws
            // NoSuchFieldException for an unknown name.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // The target is null because the fields are static; for a primitive field, a null
            // value throws IllegalArgumentException.
            f.set(null, null);
        }
    }
}
