/*
 * Fixes three results of ScaleCalculator.scaleForOffset(300, offset, 100): 50 at offset -50, 100
 * at 0, and -50 at 150.
 */
package com.calvofen.support.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScaleCalculatorTest {

    @Test
    public void scaleShrinksWithOffsetAndTurnsNegativePastMax() {
        assertEquals(50, ScaleCalculator.scaleForOffset(300, -50, 100));
        assertEquals(100, ScaleCalculator.scaleForOffset(300, 0, 100));
        assertEquals(-50, ScaleCalculator.scaleForOffset(300, 150, 100));
    }
}
