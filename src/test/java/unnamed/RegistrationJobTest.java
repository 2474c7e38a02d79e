/*
 * Runs registration through the application's register button on three rendered star fields, each
 * rotated and shifted by a known motion, plus a 64×64 frame with no stars. It waits on the log,
 * then checks the table cell of each light, that the blank frame got no transform, and that each
 * transform maps every field star onto the reference frame's copy within 0.1 px. Shared state
 * (table rows, stored transforms, detection kappa, files and registration.txt) is cleaned up in a
 * finally block.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import talbeVik.AppFixture;
import talbeVik.TalbeVik;

class RegistrationJobTest {

    /** The field's star p seen in a frame rotated by degrees about the centre and shifted. */
    static double[] move(double[] p, double[] motion) {
        // Rotates by motion[0] degrees about (128, 128), then shifts by motion[1] and motion[2];
        // the last two star values pass through unchanged.
        double c = Math.cos(Math.toRadians(motion[0])), s = Math.sin(Math.toRadians(motion[0]));
        return new double[] {c * (p[0] - 128) - s * (p[1] - 128) + 128 + motion[1],
            s * (p[0] - 128) + c * (p[1] - 128) + 128 + motion[2], p[2], p[3]};
    }

    @Test
    void registerButtonRegistersThreeShiftedAndRotatedLightsAndReportsOneWithoutStars() throws Exception {
        AppFixture.start();
        // 45 stars on a 256×256 field from seed 11.
        double[][] field = SyntheticFrames.stars(45, 256, 256, 1.6, 11);
        // Each motion is {degrees, dx, dy}; the first one leaves light0 unmoved.
        double[][] motions = {{0, 0, 0}, {4, 9.5, -6.25}, {-7, -5.75, 8}};
        File folder = Files.createTempDirectory("register").toFile();
        File[] lights = new File[3];
        for (int i = 0; i < 3; i++) {
            double[][] stars = new double[field.length][];
            for (int k = 0; k < field.length; k++) stars[k] = move(field[k], motions[i]);
            lights[i] = SyntheticFrames.writeTiff(new File(folder, "light" + i + ".tif"),
                SyntheticFrames.field(256, 256, 1000, 10, stars, 20 + i));
        }
        // No stars, so detection has nothing to match.
        File blank = SyntheticFrames.writeTiff(new File(folder, "blank.tif"), SyntheticFrames.field(64, 64, 1000, 10, new double[0][], 5));
        // The table row count and detection kappa are kept for the cleanup.
        int before = CalibrationRegistry.frameListSource.getRowCount(), kappa = CalibrationRegistry.globalSettings.detectionKappa;
        try {
            EventQueue.invokeAndWait(() -> {
                TalbeVik.addFrames(lights, TalbeVik.frameTypeLabels[0]);
                TalbeVik.addFrames(new File[] {blank}, TalbeVik.frameTypeLabels[0]);
                // Auto lets the worker choose the shape.
                TalbeVik.shapeCombo.setSelectedItem("auto");
                TalbeVik.registerButton.doClick();
            });
            // Waits up to 600 × 100 ms for the log line of light2, the last light.
            for (int wait = 0; wait < 600 && !AppFixture.log().contains("light2.tif: RMS"); wait++) Thread.sleep(100);
            int reference = -1;
            for (int i = 0; i < 3; i++) {
                double[] h = CalibrationRegistry.registeredTransforms.get(lights[i]);
                // A transform with h[0] = h[4] = 1 and h[2] = h[5] = 0 marks the frame taken as
                // the reference.
                if (h != null && h[0] == 1 && h[2] == 0 && h[4] == 1 && h[5] == 0) reference = i;
                String cell = (String) CalibrationRegistry.frameListSource.getValueAt(before + i, 11);
                // Column 11 must read "0.0" with two more digits, a dash and a number from 30 to
                // 49.
                assertTrue(cell.matches("0\\.0\\d\\d - (3\\d|4\\d)"), cell);
            }
            assertTrue(reference >= 0);
            assertTrue(AppFixture.log().contains("blank.tif: too few stars, not registered"));
            assertFalse(CalibrationRegistry.registeredTransforms.containsKey(blank));
            for (int i = 0; i < 3; i++) {
                double[] h = CalibrationRegistry.registeredTransforms.get(lights[i]);
                for (double[] p : field) {
                    // The star as frame i sees it and as the reference frame sees it.
                    double[] star = move(p, motions[i]), ref = move(p, motions[reference]);
                    double[] t = RegistrationEngine.apply(h, star[0], star[1]);
                    assertEquals(ref[0], t[0], 0.1);
                    assertEquals(ref[1], t[1], 0.1);
                }
            }
        } finally {
            // Removes only the rows this test added.
            EventQueue.invokeAndWait(() -> {
                while (CalibrationRegistry.frameListSource.getRowCount() > before) CalibrationRegistry.frameListSource.removeRow(before);
            });
            for (File light : lights) {
                CalibrationRegistry.registeredTransforms.remove(light);
                light.delete();
            }
            blank.delete();
            CalibrationRegistry.globalSettings.detectionKappa = kappa;
            folder.delete();
            // Deletes the registration.txt that the run left in the working folder.
            new File(StartupConfig.workingFolder, "registration.txt").delete();
        }
    }
}
