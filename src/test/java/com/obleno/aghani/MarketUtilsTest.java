/*
 * Checks that MarketUtils takes a package only from a details?id= sublink and picks the store from
 * the build manufacturer.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MarketUtilsTest {

    @Test
    public void packageNamesComeOnlyFromDetailsSublinks() {
        // Only the details?id= form yields a package, cut off at the following parameter;
        // otherwise one helper returns an empty string and the other null.
        assertEquals("a.b", MarketUtils.getAmazonPackageName("details?id=a.b&hl=en"));
        assertEquals("", MarketUtils.getAmazonPackageName("developer?id=Obleno"));
        assertEquals("samsungapps://ProductDetail/a.b",
                MarketUtils.getSamsungAppsLink(RuntimeEnvironment.getApplication(), "details?id=a.b"));
        assertNull(MarketUtils.getSamsungAppsLink(RuntimeEnvironment.getApplication(), "developer?id=x"));
    }

    @Test
    public void storeIsTakenFromTheManufacturer() {
        // The lower-case manufacturer string must still be recognised.
        ShadowBuild.setManufacturer("samsung");
        assertTrue(MarketUtils.isSamsung());
        assertFalse(MarketUtils.isAmazon());
    }
}
