/*
 * Stand-in for CSF's SerializerFactory: hands JSON on to fastjson, XML on to jackson's XmlMapper
 * and BINARY_JAVA on to Java serialization.
 */
package com.ai.aif.csf.common.serializer;

import com.ai.aif.csf.common.category.Category;
import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializerFactory {

    private static final XmlMapper XML_MAPPER = new XmlMapper();

    private static final ISerializer JSON_SERIALIZER = new ISerializer() {
        @Override
        public void serialize(Object obj, OutputStream out) throws IOException {
            JSON.writeJSONString(out, obj);
        }

        @Override
        public Object deserialize(InputStream in, Class clazz, boolean closeStream) throws IOException {
            try {
                return JSON.parseObject(in, clazz);
            } finally {
                close(in, closeStream);
            }
        }
    };

    private static final ISerializer XML_SERIALIZER = new ISerializer() {
        @Override
        public void serialize(Object obj, OutputStream out) throws IOException {
            XML_MAPPER.writeValue(out, obj);
        }

        @Override
        public Object deserialize(InputStream in, Class clazz, boolean closeStream) throws IOException {
            try {
                return XML_MAPPER.readValue(in, clazz);
            } finally {
                close(in, closeStream);
            }
        }
    };

    private static final ISerializer JAVA_SERIALIZER = new ISerializer() {
        @Override
        public void serialize(Object obj, OutputStream out) throws IOException {
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(obj);
            objectOut.flush();
        }

        @Override
        public Object deserialize(InputStream in, Class clazz, boolean closeStream) throws IOException {
            try {
                return clazz.cast(new ObjectInputStream(in).readObject());
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            } finally {
                close(in, closeStream);
            }
        }
    };

    public static ISerializer getSerializer(Category.SerializeType type) {
        switch (type) {
            case JSON:
                return JSON_SERIALIZER;
            case XML:
                return XML_SERIALIZER;
            case BINARY_JAVA:
                return JAVA_SERIALIZER;
            default:
                throw new IllegalArgumentException("no serializer for " + type);
        }
    }

    private static void close(InputStream in, boolean closeStream) throws IOException {
        if (closeStream) {
            in.close();
        }
    }
}
