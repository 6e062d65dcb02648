/*
 * Unit tests of AdPositioner's position arithmetic. With interval 5 the first ad slot is 3,
 * forward from 4 gives 5 and from 5 gives 0, and backward from 0 gives 5 and from 4 gives 3. Any
 * interval of zero or less gives -1 from every query and no ad positions.
 */
package com.ralnotor.troposphere.layer;

import static org.junit.Assert.*;

import org.junit.Test;

public class AdPositionerTest {

    @Test
    public void positionsCycleThroughTheAdSlotBothWays() {
        AdPositioner ads = new AdPositioner(5);
        assertEquals(3, ads.getInitialPosition());
        assertEquals(5, ads.getNextPosition(4));
        assertEquals(0, ads.getNextPosition(5));
        assertEquals(5, ads.getPrevPosition(0));
        assertEquals(3, ads.getPrevPosition(4));
        assertTrue(ads.isAdPosition(5));
        assertFalse(ads.isAdPosition(0));
        assertEquals(1, new AdPositioner(1).getInitialPosition());
    }

    @Test
    public void withoutAPositiveIntervalThereAreNoAds() {
        for (int interval : new int[] {0, -1}) {
            AdPositioner ads = new AdPositioner(interval);
            assertEquals(-1, ads.getInitialPosition());
            assertEquals(-1, ads.getNextPosition(-1));
            assertEquals(-1, ads.getPrevPosition(-1));
            assertFalse(ads.isAdPosition(interval));
            assertFalse(ads.isAdPosition(-1));
        }
    }
}
