/*
 * Checks ViewUtils.passedMinVersionCheck, which compares an operator's comma-separated minimum
 * with the app's dotted version name, part by part.
 */
package com.veldavik.opsmobile.core.utils;

import com.veldavik.opsmobile.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MinVersionCheckTest {

    @Test
    public void appVersionPassesWhenNotOlderThanTheOperatorsMinimum() {
        assertTrue(ViewUtils.passedMinVersionCheck("1,10,82", "1.10.82"));
        // The parts compare as numbers: 10 beats 9, though "1.10.0" sorts before "1,9,99" as text.
        assertTrue(ViewUtils.passedMinVersionCheck("1,9,99", "1.10.0"));
        // A "-debug" suffix on the last part still passes.
        assertTrue(ViewUtils.passedMinVersionCheck("1,0,0", "1.10.82-debug"));
        assertFalse(ViewUtils.passedMinVersionCheck("1,10,83", "1.10.82"));
        assertFalse(ViewUtils.passedMinVersionCheck("2,0,0", "1.10.82"));
        assertFalse(ViewUtils.passedMinVersionCheck("1,11,0", "1.10.99"));
    }

    @Test
    public void malformedVersionsCountAsFailing() {
        // A non-numeric part in either version makes the check fail and throws nothing.
        assertFalse(ViewUtils.passedMinVersionCheck("1,x,0", "1.10.82"));
        assertFalse(ViewUtils.passedMinVersionCheck("1,0,0", "1.10.beta"));
    }
}
