package com.rentalia.yingyuword;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * ButterKnife's click listeners ignore clicks until a task they post re-enables them; Robolectric
 * drops the main looper's tasks between tests, so each test starts with clicks enabled again.
 */
public class ClicksEnabled implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Class<?> listener = Class.forName("butterknife.internal.DebouncingOnClickListener", true,
                    Thread.currentThread().getContextClassLoader());
            // The flag is static and shared by every listener, so setting it here clears a disable
            // left behind when the re-enabling task was dropped.
            ReflectionHelpers.setStaticField(listener, "enabled", true);
        } catch (ClassNotFoundException e) {
            // Without ButterKnife on the class path, setup fails loudly instead of going on.
            throw new IllegalStateException(e);
        }
    }
}
