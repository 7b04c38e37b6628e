package com.zenvevia.amp.lib;

import com.zenvevia.amp.lib.persistance.DatabaseServiceImpl;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each test is a new start of the app. Robolectric gives each test a new application and data
 * folder but keeps the app's static state within a test class, so this rule clears what a new
 * process would not have: the open databases, the connection mode and the cached settings.
 */
public class NewProcess extends ExternalResource {
    @Override
    protected void before() throws Exception {
        for (String name : new String[] { "connectionModeService", "contentSyncer", "database", "userDatabase" }) {
            set(Factory.class, name, null);
        }
        set(Factory.class, "myMainDatabaseReady", new CountDownLatch(1));
        set(Factory.class, "myUserDatabaseReady", new CountDownLatch(1));
        set(LibraryApplication.class, "appDomainSettings", null);
        set(AppDomain.class, "appDomainID", null);
        DatabaseServiceImpl.lastDomainStarted = new AtomicInteger(0);
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
