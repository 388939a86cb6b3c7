/*
 * Tests PeriodicSystem symbol lookup. Title-case and all-lowercase (aromatic-style) symbols map to
 * atomic numbers, while unknown and all-uppercase symbols give a non-positive result. The test
 * also checks the element count and the reverse lookup from number to symbol.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PeriodicSystemTest {

    @Test
    void symbolsInBothCasesAndUnknownOnes() {
        assertEquals(17, PeriodicSystem.getAtomicNumber("Cl"));
        assertEquals(17, PeriodicSystem.getAtomicNumber("cl"));
        assertEquals(6, PeriodicSystem.getAtomicNumber("c"));
        assertEquals(34, PeriodicSystem.getAtomicNumber("se"));
        assertEquals(118, PeriodicSystem.getAtomicNumber("Og"));
        // Only a non-positive value is required for an unknown symbol, so any zero or negative
        // error value passes.
        assertTrue(PeriodicSystem.getAtomicNumber("Xx") <= 0);
        assertTrue(PeriodicSystem.getAtomicNumber("CL") <= 0);
        // The count is 119, one more than the highest atomic number checked here, Og at 118.
        assertEquals(119, PeriodicSystem.getElementCount());
        assertEquals("Se", PeriodicSystem.getSymbol(34));
    }
}
