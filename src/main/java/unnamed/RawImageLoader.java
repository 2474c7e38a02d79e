package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingWorker;
import talbeVik.StatusLog;
import talbeVik.TalbeVik;

/**
 * Background worker that reads a frame file (TIFF or PNG; 8 or 16-bit integers or 32-bit floats;
 * 1 or 3 bands) with ImageIO and returns it as a frame object of 42 cells: 1 the BufferedImage as
 * stored, 2 the bits per sample of the file (Integer), 16 the File, 17 and 18 the highlight and
 * shadow clipping levels (Double, the largest and the smallest sample: data at these levels are
 * clipped and carry no signal). The analysis caches 5 and 39 to 41 stay null.
 *
 * The mode "rawLinearImage" keeps the data as stored: no debayering, no scaling. It is the only
 * mode; any other mode fails the worker. The constructor keeps the argument order of its callers;
 * the arguments not named below are options of other load modes and are not read.
 */
public class RawImageLoader extends SwingWorker {

    private final String name;
    private final String mode;
    private final File file;
    private final String imageTag;
    private final String label;
    private final ImageReadParam readDefaults;
    private final String frameTypeKey;

    /**
     * @param name          the frame's name, logged
     * @param mode          "rawLinearImage"
     * @param file          the file to read
     * @param imageTag      the frame type label the caller loads it as, logged
     * @param bayerPattern  the Bayer pattern of the method combo (debayering modes only)
     * @param linear        the linear check box (debayering modes only)
     * @param label         the decoding label, logged
     * @param readDefaults  read settings (CalibrationRegistry.rawDefaults); null reads with the
     *                      reader's defaults
     * @param frameTypeKey  the frame type key of the frame (TalbeVik.frameTypeCodes), logged
     */
    public RawImageLoader(
        String name, String mode, boolean option3, File file,
        double option5, double option6, double option7, boolean option8,
        String imageTag, String bayerPattern, boolean linear, boolean option12,
        boolean option13, Object option14, Object option15, boolean option16,
        Object option17, Object option18, boolean option19, Object option20,
        Object option21, boolean option22, Object option23, Object option24,
        boolean option25, Object option26, int option27, Object[] options,
        String label, Object option30, boolean option31, boolean option32,
        boolean option33, double option34, double option35, Object option36,
        boolean option37, ImageReadParam readDefaults, Object option39, Object option40,
        Object option41, String option42, boolean option43, double option44,
        String frameTypeKey, boolean option46, Object option47, boolean option48
    ) {
        this.name = name;
        this.mode = mode;
        this.file = file;
        this.imageTag = imageTag;
        this.label = label;
        this.readDefaults = readDefaults;
        this.frameTypeKey = frameTypeKey;
    }

    /**
     * The loader of a frame file of the table, with the arguments LightFrameCalibration loads its
     * frames with; frameType is its label in the table (TalbeVik.frameTypeLabels).
     */
    static RawImageLoader of(File file, String frameType) {
        return new RawImageLoader(file.getName(), "rawLinearImage", true, file, 1.0, 1.0, 1.0, false, frameType, null,
            false, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null,
            TalbeVik.interpolationLabels[0], null, false, false, false, 1.0, 1.0, null, false, CalibrationRegistry.rawDefaults,
            null, null, null, "getComposition", false, 0.0, CalibrationRegistry.typeOf(frameType), false, null, false);
    }

    @Override
    protected Object doInBackground() throws IOException {
        if (!"rawLinearImage".equals(mode)) {
            throw new IllegalArgumentException("RawImageLoader has no mode " + mode);
        }
        BufferedImage image;
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in == null) {
                throw new IOException("cannot open " + file);
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("no image reader for " + file);
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                image = reader.read(0, readDefaults != null ? readDefaults : reader.getDefaultReadParam());
            } finally {
                reader.dispose();
            }
        }
        if (isCancelled()) {
            return null;
        }
        Raster raster = image.getRaster();
        double highest = Double.NEGATIVE_INFINITY, lowest = Double.POSITIVE_INFINITY;
        double[] row = new double[raster.getWidth()];
        for (int b = 0; b < raster.getNumBands(); b++) {
            for (int y = 0; y < raster.getHeight(); y++) {
                raster.getSamples(0, y, raster.getWidth(), 1, b, row);
                for (double v : row) {
                    highest = Math.max(highest, v);
                    lowest = Math.min(lowest, v);
                }
            }
        }
        Object[] frame = new Object[42];
        frame[1] = image;
        frame[2] = raster.getSampleModel().getSampleSize(0);
        frame[16] = file;
        frame[17] = highest;
        frame[18] = lowest;
        StatusLog.log("loaded " + frameTypeKey + " " + name + " (" + imageTag + ", " + label + "): " + file + ", "
                + raster.getWidth() + " x " + raster.getHeight() + ", " + raster.getNumBands() + " band(s), " + frame[2] + " bits");
        return frame;
    }
}
