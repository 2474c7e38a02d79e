/*
 * Runs RegistrationWorker directly on star lists, skipping images. Each frame is {File, stars},
 * with stars as rows of {x, y, brightness, FWHM}. run makes two passes: the first returns a
 * quality result, and the second takes it and returns the descriptors. Entry 3 of the descriptors
 * holds one transform per frame, and RegistrationEngine.apply maps a frame's star onto the
 * reference. The tests cover every shape, the choice made by "auto", a frame without stars and a
 * mirrored frame.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Random;
import org.junit.jupiter.api.Test;
import talbeVik.TalbeVik;

/** The registration of RegistrationWorker and its engine on plain star lists. */
class RegistrationWorkerTest {

    /**
     * 40 stars on a 256×256 field from seed 7, shared by every test.
     */
    static final double[][] FIELD = SyntheticFrames.stars(40, 256, 256, 1.5, 7);

    /** A registration row of the field seen through the similarity (angle, shift), mirrored in x if asked. */
    static Object[] row(String name, double degrees, double dx, double dy, boolean mirror, double fwhm, long seed) {
        Random random = new Random(seed);
        double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
        double[][] stars = new double[FIELD.length][];
        for (int i = 0; i < FIELD.length; i++) {
            // Mirroring takes x to 256 − x before the rotation.
            double x = mirror ? 256 - FIELD[i][0] : FIELD[i][0], y = FIELD[i][1];
            // Rotates about (128, 128), shifts, and adds Gaussian noise of 0.03 px to each
            // coordinate; brightness is kept and the FWHM is set for the whole frame.
            stars[i] = new double[] {c * (x - 128) - s * (y - 128) + 128 + dx + 0.03 * random.nextGaussian(),
                s * (x - 128) + c * (y - 128) + 128 + dy + 0.03 * random.nextGaussian(), FIELD[i][2], fwhm};
        }
        return new Object[] {new File(name), stars};
    }

    static Object[] run(Object[] frames, String shape, boolean mirror) {
        // First pass with true and no quality input; its result must not be null.
        Object[] quality = new RegistrationWorker(frames, true, null, false, false, false, null, mirror, null, null,
            shape, 0.02f, 40, 3, "test").computeDescriptors();
        assertNotNull(quality);
        // Second pass with false and the first pass's result.
        return new RegistrationWorker(frames, false, quality, false, false, false, null, mirror, null, null,
            shape, 0.02f, 40, 3, "test").computeDescriptors();
    }

    /** Largest distance between the field as the reference (frame 0) holds it and frame i's stars mapped by its transform. */
    static double error(Object[] descriptors, Object[] frames, int i) {
        // Frame i's transform, which maps its stars onto frame 0's.
        double[] h = ((double[][]) descriptors[3])[i];
        double[][] stars = (double[][]) ((Object[]) frames[i])[1], ref = (double[][]) ((Object[]) frames[0])[1];
        double worst = 0;
        for (int k = 0; k < stars.length; k++) {
            double[] t = RegistrationEngine.apply(h, stars[k][0], stars[k][1]);
            // Star k of every frame comes from FIELD[k], so the same index is the same star.
            worst = Math.max(worst, Math.hypot(t[0] - ref[k][0], t[1] - ref[k][1]));
        }
        return worst;
    }

    @Test
    void everyShapeRegistersShiftedAndRotatedFramesToTheSharpestFrame() {
        // Frame a has FWHM 2.0 against 2.5 for the others, which makes it the sharpest.
        Object[] frames = {row("a", 0, 0, 0, false, 2.0, 1), row("b", 5, 12.5, -7.25, false, 2.5, 2),
            row("c", -11, -9, 4.5, false, 2.5, 3)};
        for (String shape : TalbeVik.shapeLabels) {
            Object[] d = run(frames, shape, false);
            // d[0] names the shape that was used.
            assertEquals(shape, d[0]);
            assertEquals(0, d[2], "the sharpest frame is the reference");
            for (int i = 1; i < 3; i++) {
                assertTrue(error(d, frames, i) < 0.15, shape + " frame " + i + ": " + error(d, frames, i));
                // d[4] holds per-frame RMS values and d[5] matched-star counts: at least 36 of 40
                // must match.
                assertTrue(((double[]) d[4])[i] < 0.1, "RMS");
                assertTrue(((int[]) d[5])[i] >= 36, "matched stars " + ((int[]) d[5])[i]);
            }
            assertTrue((Integer) d[11] >= 90);
        }
    }

    @Test
    void autoKeepsPentagonsWhenTheyScoreAndFallsBackToSmallerShapesWhenTheyFail() {
        Object[] frames = {row("a", 0, 0, 0, false, 2.0, 1), row("b", 5, 12.5, -7.25, false, 2.5, 2)};
        // With 40 stars, auto keeps pentagons.
        assertEquals("pentagons", run(frames, "auto", false)[0]);

        // four stars form no pentagon: the quadrilateral registers them
        double[][] four = {{40, 50, 900, 2}, {200, 60, 800, 2}, {120, 210, 700, 2}, {70, 150, 600, 2}};
        double[][] moved = new double[4][];
        // Moves each of the four stars by (+3.5, −2).
        for (int i = 0; i < 4; i++) moved[i] = new double[] {four[i][0] + 3.5, four[i][1] - 2, four[i][2], 2.5};
        Object[] d = run(new Object[] {new Object[] {new File("a"), four}, new Object[] {new File("b"), moved}}, "auto", false);
        assertEquals("quadrilaterals", d[0]);
        // (123.5, 208) is the third star as frame b sees it; mapping it back must give (120, 210)
        // exactly.
        double[] t = RegistrationEngine.apply(((double[][]) d[3])[1], 123.5, 208);
        assertEquals(120, t[0], 1e-6);
        assertEquals(210, t[1], 1e-6);
    }

    @Test
    void aFrameWithoutStarsTakesTheFallbackAndTheOthersStayRegistered() {
        Object[] frames = {row("a", 0, 0, 0, false, 2.0, 1), new Object[] {new File("empty"), new double[0][]},
            row("c", -11, -9, 4.5, false, 2.5, 3)};
        Object[] d = run(frames, "triangles", false);
        // The empty frame gets no transform and no matched stars.
        assertNull(((double[][]) d[3])[1]);
        assertEquals(0, ((int[]) d[5])[1]);
        assertEquals(2, d[8]);
        assertEquals(0, d[11]);
        // The starless frame leaves frame c's registration intact.
        assertTrue(error(d, frames, 2) < 0.15);
    }

    @Test
    void aMirroredFrameRegistersOnlyWhenMirrorIsAllowed() {
        Object[] frames = {row("a", 0, 0, 0, false, 2.0, 1), row("m", 8, 6, 3, true, 2.5, 2)};
        // Without mirroring allowed, the mirrored frame gets no transform.
        assertNull(((double[][]) run(frames, "quadrilaterals", false)[3])[1]);
        Object[] d = run(frames, "quadrilaterals", true);
        // d[7] flags each frame that was registered as mirrored.
        assertTrue(((boolean[]) d[7])[1]);
        double[][] ref = (double[][]) ((Object[]) frames[0])[1], stars = (double[][]) ((Object[]) frames[1])[1];
        // Star 5 of the mirrored frame must land within 0.15 px of star 5 in the reference.
        double[] t = RegistrationEngine.apply(((double[][]) d[3])[1], stars[5][0], stars[5][1]);
        assertEquals(ref[5][0], t[0], 0.15);
        assertEquals(ref[5][1], t[1], 0.15);
    }
}
