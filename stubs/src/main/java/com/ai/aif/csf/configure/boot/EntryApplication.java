/*
 * Stand-in for CSF's EntryApplication: boots the auto-configs that every META-INF/csf.factories
 * resource lists (one class name a line), then returns an instance of the application class.
 * An auto-config boots only when its @ConditionMustConfig("key:value") matches the System property;
 * its @XInject fields get their config instances and its @XBean results are registered in ModuleManager.
 */
package com.ai.aif.csf.configure.boot;

import com.ai.aif.csf.configure.auto.annotation.ConditionMustConfig;
import com.ai.aif.csf.configure.auto.annotation.XBean;
import com.ai.aif.csf.configure.auto.annotation.XInject;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.ModuleManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

public class EntryApplication {

    private static final String FACTORIES = "META-INF/csf.factories";

    public static <T> T run(Class<T> appClass) throws Exception {
        ClassLoader loader = appClass.getClassLoader();
        Enumeration<URL> resources = loader.getResources(FACTORIES);
        while (resources.hasMoreElements()) {
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        boot(Class.forName(line, true, loader));
                    }
                }
            }
        }
        return appClass.newInstance();
    }

    private static void boot(Class<?> autoConfig) throws Exception {
        ConditionMustConfig condition = autoConfig.getAnnotation(ConditionMustConfig.class);
        if (condition != null) {
            String[] keyValue = condition.value().split(":", 2);
            if (!keyValue[1].equals(System.getProperty(keyValue[0]))) {
                return;
            }
        }
        Object instance = autoConfig.newInstance();
        for (Field field : autoConfig.getDeclaredFields()) {
            if (field.isAnnotationPresent(XInject.class)) {
                field.setAccessible(true);
                field.set(instance, XConfig.get(field.getType()));
            }
        }
        for (Method method : autoConfig.getDeclaredMethods()) {
            if (method.isAnnotationPresent(XBean.class)) {
                try {
                    ModuleManager.register(method.getReturnType(), method.invoke(instance));
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
    }
}
