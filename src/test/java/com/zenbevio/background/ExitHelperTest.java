/*
 * Checks that after ExitHelper.init the process ends with status 0 on a TRIM_MEMORY_UI_HIDDEN trim
 * of the application. A security manager turns the exit call into a SecurityException carrying the
 * status, so the test JVM keeps running, and tearDown removes it again.
 */
package com.zenbevio.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentCallbacks2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ExitHelperTest {
    @After
    public void tearDown() {
        System.setSecurityManager(null);
    }

    @Test
    public void hiddenUiEndsTheProcessWithStatusZero() {
        Application app = RuntimeEnvironment.getApplication();
        ExitHelper.init(app);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // A critical trim that does not hide the UI comes first. An exit there would throw outside
        // the try and fail the test.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        try {
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            fail("the process was not ended");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        }
    }
}
