/*
 * Stand-in for CSF's ISerializer: writes an object to a stream and reads it back in one serialize type.
 */
package com.ai.aif.csf.common.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ISerializer {

    void serialize(Object obj, OutputStream out) throws IOException;

    /** Reads one object of the class; closes the stream afterwards when closeStream is true. */
    Object deserialize(InputStream in, Class clazz, boolean closeStream) throws IOException;
}
