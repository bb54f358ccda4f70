package com.solvono.distquakenoads;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The host's step that starts WorkManager: Robolectric creates no manifest provider, and it makes a
 * new Application for every test but keeps static state, so the startup library and WorkManager first
 * forget the last test's, as in a new process.
 */
final class WorkManagerHost {

    static void start() throws ReflectiveOperationException {
        for (Field field : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"), WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solvono.distquakenoads.androidx-startup");
    }
}
