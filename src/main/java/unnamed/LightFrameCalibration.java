/*
 * Calibrates one light frame on a background thread against an optional master bias, dark, flat
 * and bad pixel map, and keeps each loaded master in static fields so that later light frames
 * passing the same File object reuse it instead of reloading it. calibrate loads and analyses the
 * masters in a fixed order and checks each one's size against the light. When any frame is 32-bit
 * float it converts all frames to normalized floats, then splits the image into horizontal strips,
 * one worker per thread, picking the worker type from which of bias, dark and flat are present.
 * With the adaptive pedestal on, the strip pass repeats while clampValue counts many negative
 * pixels, and the static pedestal is raised between passes. A bad pixel map then drives a per-band
 * blur with a tent kernel from buildKernel; strip and blur workers are handed this instance, and
 * the fields they can reach are set before they start.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.StatusLog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Every path of calibrate returns null, so get() on this worker carries no data. The blur stage
 * writes its output into the image in slot 1 of lightFrame, and after a float conversion that is
 * the converter's returned frame rather than the caller's array.
 */
public class LightFrameCalibration extends SwingWorker {
    
    /* variables for the light frame */
        
        static final String rawImageTag = TalbeVik.imageTypeLabels[0];
        /**
         * Always null; passed in the options position of each RawImageLoader constructor call.
         */
        private static final Object[] nullOptions = null;
        /**
         * First interpolation label, passed in the same position of each of the four loader calls.
         */
        private static final String rawLabel = TalbeVik.interpolationLabels[0];
        
        String description;
        Object[] lightFrame;
        /**
         * Null means the bias step is skipped. calibrate compares this File with lastBiasFile by
         * reference, so only the very same File object reuses the cached master; an equal path in
         * a new File object triggers a reload.
         */
        private File biasFile;
        private String biasName;
        
    /* variables for the masterBias */
    
        public static Object[] masterBias;
        /**
         * masterBias and lastBiasFile are static and outlive each instance, so consecutive frames
         * share one loaded bias. Frame objects are arrays read by slot: slot 1 holds the
         * BufferedImage and slot 39 holds the per-row values from the bias analysis, filled only
         * when dark scaling is requested.
         */
        public static File lastBiasFile;
        
    /* variables for the matserDark */
    
        private File darkFile;
        private String darkName;
        /**
         * Cached dark shared across instances. Besides the image in slot 1, calibrate fills slot
         * 39 with the analysis scale values, slot 40 with the sigmas and slot 41 with the offsets,
         * and the dark fit unboxes slots 17 and 18 as clipping values.
         */
        public static Object[] masterDark;
        /**
         * Compared by reference with darkFile; it is updated even when the dark later fails the
         * size check, so that dark stays cached.
         */
        public static File lastDarkFile;
    
    /* variables for the masterFlat */
    
        private File flatFile;
        private String flatName;
        /**
         * Cached flat; slot 5 holds the per-channel normalization from FlatFieldAnalyzer, computed
         * once per loaded flat and reused while the slot is non-null.
         */
        public static Object[] masterFlat;
        public static File lastFlatFile;
        /**
         * Reference to masterFlat slot 5 for this run. Its length must equal the light's band
         * count, or calibration stops with a dialog; every flat branch sets it back to null after
         * its passes.
         */
        double[] flatNormalization;
        /**
         * Value of ImageNormalizer.measureLevel for the light: measured at the start, again after
         * a float conversion, and once more in each flat branch, which also stores it in slot 23
         * of the light frame.
         */
        double lightLevel;

    
    /* variables for the badPixelMap */
    
        private File badPixelMapFile;
        private String badPixelMapName;
        /**
         * Cached bad pixel map; only band 0 of its image is ever read, into pixelSamples, just
         * before the blur stage.
         */
        public static Object[] badPixelMap;
        public static File lastBadPixelMapFile;
    
    /* variables for image and badPixelMap blurring */
    
        int[] pixelSamples;
        /**
         * Samples of the light band currently being blurred, pixelCount doubles; read from the
         * raster, reachable by the blur workers through this instance, then written back to the
         * same band.
         */
        double[] channelSamples;
        /**
         * imageWidth times imageHeight of the last master checked; with a bad pixel map present,
         * that map sets the value used to size the sample arrays.
         */
        private int pixelCount;
        /**
         * Tent weights sampled every 1/1000 pixel; with the fixed sigma of 12 it holds 24001
         * entries.
         */
        double[] kernel;
        /**
         * (kernelSize - 1) / 2 computed in int arithmetic before widening, so a size of 25 gives
         * 12.0.
         */
        private double kernelOffset;
        /**
         * Number of kernel samples per pixel of distance, fixed at 1000 by buildKernel.
         */
        double kernelSamplesPerPixel;
        /**
         * Always odd once set: ceil(2 × sigma), raised by one when even; 24 becomes 25.
         */
        int kernelSize;
        /**
         * Same value as kernelOffset but kept as an int, 12 for the fixed sigma.
         */
        int kernelRadius;
        /**
         * Fixed at 12 in calibrate; it is both the source of kernelSize and the tent half-width
         * passed to buildKernel.
         */
        private double blurSigma;
        /**
         * Overwritten by each master in turn as bias, dark, flat and map are checked. Each must
         * match the light, so once those checks pass it equals the light width; it stays 0 when no
         * master is given.
         */
        int imageWidth;
        int imageHeight;
        /**
         * Band count of the last master checked. The blur runs only when this equals bandCount or
         * is 1; any other count skips the blur.
         */
        int calibrationBandCount;
        /**
         * Light raster size, read once at the start of calibrate and used for the size checks and
         * the crop bounds.
         */
        private int lightWidth;
        private int lightHeight;
        
    /* variables for general operation */
    
        int bandCount;
        /**
         * Turns on the bias and dark analysis of scale values and, with no preset factors, the
         * DarkScaleFitter step.
         */
        private boolean scaleDarkFrames;
        /**
         * When non-null these factors are used as they are and no fit runs, even with dark scaling
         * on.
         */
        private double[] presetScaleFactors;
        /**
         * Factors used by the bias-and-dark passes: the preset, or the fitter's result when
         * scaling is on and no preset was given.
         */
        private double[] darkScaleFactors;
        /**
         * Lower and upper limits passed to DarkScaleFitter alongside the dark shadows and
         * highlight clipping values.
         */
        private double scaleMin;
        private double scaleMax;
        /**
         * Forced to false by the constructor when no dark file is given; the pedestal raise reads
         * dark sigmas from masterDark slot 40, so it can only run with a dark.
         */
        private boolean adaptivePedestal;
        /**
         * Static, so a raised pedestal carries over to the next instance. It goes back to 0 when
         * the constructor runs with the adaptive pedestal off, or when a bias, dark or flat is
         * reloaded. Each raise adds eight times a dark sigma.
         */
        static double pedestal;
        /**
         * Negative values clipped inside the crop window during the current pass, counted by
         * clampValue and reset to 0 before each pass.
         */
        private int negativeCount;
        /**
         * Starts false in each instance and, once set true, is never reset. The last pass of every
         * pass loop therefore runs with it true; with the adaptive pedestal off it is set true
         * before the single pass.
         */
        boolean needsRerun;
        /**
         * Static raise count, capped at three. It resets only together with the pedestal, so the
         * cap also holds across consecutive light frames that reuse the same masters.
         */
        private static int pedestalRaises;
        /**
         * Four margins read by index as left, right, top, bottom.
         */
        private int[] cropMargins;
        
        /**
         * Crop window bounds used by clampValue: a pixel counts only when x lies strictly between
         * cropLeft and innerRight and y strictly between cropTop and innerBottom.
         */
        private int cropLeft;
        private int cropTop;
        /**
         * innerRight equals lightWidth minus the right margin and innerBottom equals lightHeight
         * minus the bottom margin.
         */
        private int innerRight;
        private int innerBottom;
        
        /**
         * Set true when the light or any given, loaded master uses float samples, and never
         * cleared within the run.
         */
        private boolean floatingPointMode = false;
        
    /* getters */
        
        public double[] getDarkScaleFactors() {
            // Null unless a bias-and-dark branch ran and a preset or a fitted result was
            // available; the preset is returned as given, and a fitted result replaces it.
            return darkScaleFactors;
        }
                
    /* method for finding registered calibration details of a light frame */
    
        public static Object[] findCalibrationDetails(File lightFile) {
        
            // Returns null when the registry has no table or no row's column 0 equals lightFile;
            // otherwise returns a new eleven-slot array holding the same references as the first
            // matching row. Columns 1, 3, 5 and 7 hold the bias, dark, flat and bad pixel map
            // files, column 9 the dark scaling flag and column 10 stored scale factors. The match
            // uses File.equals, unlike calibrate's reference comparisons.
            if(CalibrationRegistry.calibrationTable == null) {
                return null;
            }
            
            StatusLog.log("2) CALIBRATE: trying to find calibration details of light frame: " + lightFile);
        
            // Each row needs at least eleven columns, since slots 0 to 10 are copied once a row
            // matches.
            int rowCount = CalibrationRegistry.calibrationTable.length;
            
            Object[] calibrationRegistrationRow = null;
            
            for(int i = 0; i < rowCount; i++) {
                // Only the first matching row is used; the break after logging ends the scan.
                if(lightFile.equals((File) CalibrationRegistry.calibrationTable[i][0])) {
                    calibrationRegistrationRow = new Object[11];
                    
                    calibrationRegistrationRow[0] = CalibrationRegistry.calibrationTable[i][0];
                    calibrationRegistrationRow[1] = CalibrationRegistry.calibrationTable[i][1];
                    calibrationRegistrationRow[2] = CalibrationRegistry.calibrationTable[i][2];
                    calibrationRegistrationRow[3] = CalibrationRegistry.calibrationTable[i][3];
                    calibrationRegistrationRow[4] = CalibrationRegistry.calibrationTable[i][4];
                    calibrationRegistrationRow[5] = CalibrationRegistry.calibrationTable[i][5];
                    calibrationRegistrationRow[6] = CalibrationRegistry.calibrationTable[i][6];
                    calibrationRegistrationRow[7] = CalibrationRegistry.calibrationTable[i][7];
                    calibrationRegistrationRow[8] = CalibrationRegistry.calibrationTable[i][8];
                    calibrationRegistrationRow[9] = CalibrationRegistry.calibrationTable[i][9];
                    calibrationRegistrationRow[10] = CalibrationRegistry.calibrationTable[i][10];
                    
                    // Becomes true when any of the four master columns is non-null, and chooses
                    // between the found and not-found reports.
                    boolean stored = false;
                    
                    String storedCalibrationDetailsReport = "";
                    
                    if(CalibrationRegistry.calibrationTable[i][1] != null) {
                        stored = true;
                        
                        storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: Master Bias : " + ((File) CalibrationRegistry.calibrationTable[i][1]).toString() + System.lineSeparator();
                    }
                    
                    if(CalibrationRegistry.calibrationTable[i][3] != null) {
                        stored = true;
                        
                        // Column 9 is unboxed here, so whenever a dark is registered it must hold
                        // a non-null Boolean.
                        if((boolean) CalibrationRegistry.calibrationTable[i][9] == true) {
                            storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: Master Dark : " + ((File) CalibrationRegistry.calibrationTable[i][3]).toString() + " applying dark frame scaling..." + System.lineSeparator();
                           
                            // A null column 10 only adds a message; no factor is computed in this
                            // method.
                            if(CalibrationRegistry.calibrationTable[i][10] == null) {
                                storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: calculating dark scale factor... " + System.lineSeparator();

                            } else {
                                double[] scaleFactorsArray = (double[]) CalibrationRegistry.calibrationTable[i][10];
                                storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: using previously found dark scale factors: " + System.lineSeparator();
                              
                                // scale_3 is derived rather than stored: entry 0 plus twice entry
                                // 1 times the difference of entries 3 and 2. With {1.0, 0.01, 0.2,
                                // 0.7} it is 1.0 + 2 × 0.01 × 0.5 = 1.01, so the array needs at
                                // least four entries.
                                double scaleC = scaleFactorsArray[0] + 2 * scaleFactorsArray[1] * (scaleFactorsArray[3]-scaleFactorsArray[2]);
                           
                                storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: scale_1 : " + NumberFormatter.format(scaleFactorsArray[0], 10) + System.lineSeparator();
                                storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: scale_2 : " + NumberFormatter.format(scaleFactorsArray[1], 10) + System.lineSeparator();
                                storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: scale_3 : " + NumberFormatter.format(scaleC, 10) + System.lineSeparator();
                                
                                scaleFactorsArray = null;
                            }
                        } else {
                            storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: Master Dark : " + ((File) CalibrationRegistry.calibrationTable[i][3]).toString() + System.lineSeparator();
                        }
                    }
                    
                    if(CalibrationRegistry.calibrationTable[i][5] != null) {
                        stored = true;
                        
                        storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: Master Flat : " + ((File) CalibrationRegistry.calibrationTable[i][5]).toString() + System.lineSeparator();
                    }
                    
                    if(CalibrationRegistry.calibrationTable[i][7] != null) {
                        stored = true;
                        
                        storedCalibrationDetailsReport = storedCalibrationDetailsReport + "2) CALIBRATE: Bad Pixel Map : " + ((File) CalibrationRegistry.calibrationTable[i][7]).toString() + System.lineSeparator();
                    }
                    
                    String calibrationReport;
                    
                    // The report lists only the masters whose columns are set; a row with all four
                    // empty logs the not-found message.
                    if(stored == true) {
                        calibrationReport = "2) CALIBRATE: found calibration masters for light frame: " + lightFile + System.lineSeparator() + storedCalibrationDetailsReport;
                    } else {
                        calibrationReport = "2) CALIBRATE: DID NOT FIND calibration masters for light frame: " + lightFile;
                    }
                    
                    StatusLog.log(calibrationReport);
                    
                    storedCalibrationDetailsReport = null;
                    
                    calibrationReport = null;
                    
                    break;
                }
            }
            
            // Null when no row matched; the caller gets the copied row otherwise.
            return calibrationRegistrationRow;
        }
        
    /* constuctor */
    
        public LightFrameCalibration(
            
            Object[]    lightFrame,
            File        biasFile,
            String      biasName,
            File        darkFile,
            String      darkName,
            File        flatFile,
            String      flatName,
            File        badPixelMapFile,
            String      badPixelMapName,
            boolean     scaleDarkFrames,
            double[]    presetScaleFactors,
            String      description,
            double      scaleMin,
            double      scaleMax,
            boolean     adaptivePedestal,
            int[]       cropMargins
        ) {
            
        // Only stores the arguments and prepares the pedestal state; nothing is loaded until the
        // worker runs.
        this.lightFrame = lightFrame;
        this.biasFile = biasFile;
        this.biasName = biasName;
        this.darkFile = darkFile;
        this.darkName = darkName;
        this.flatFile = flatFile;
        this.flatName = flatName;
        this.badPixelMapFile = badPixelMapFile;
        this.badPixelMapName = badPixelMapName;
        this.scaleDarkFrames = scaleDarkFrames;
        this.presetScaleFactors = presetScaleFactors;
        this.description = description;
        this.scaleMin = scaleMin;
        this.scaleMax = scaleMax;
        this.adaptivePedestal = adaptivePedestal;
        
        // Without a dark, no sigmas exist for a raise, so the option is switched off before its
        // state is logged.
        if(this.darkFile == null) {
            this.adaptivePedestal = false;
            StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal: is disabled, no MasterDark present");
        }
        
        String adaptivePedestalEnablement = "enabled";
        if(this.adaptivePedestal == false) {
            adaptivePedestalEnablement = "disabled";
        }
        
         StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal: " + adaptivePedestalEnablement);
        
        adaptivePedestalEnablement = null;
        
        // An enabled pedestal keeps and logs the static value left by an earlier frame; a disabled
        // one clears both the static pedestal and its raise count.
        if(this.adaptivePedestal == true) {
            StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal set at: " + NumberFormatter.format(this.pedestal, 10));
        } else {
            this.pedestal = 0.0;
            this.pedestalRaises = 0;
        }
        
        // Stored as given; calibrate reads four entries from it, so it must hold at least four
        // values.
        this.cropMargins = cropMargins;
        
        // Each instance begins with needsRerun false; the pass loops depend on this to add the
        // extra pass under the adaptive pedestal.
        this.needsRerun = false;
    }

    /**
     * Returns null on every path, including cancellation and size mismatches. Steps run in a fixed
     * order: load and analyse masters, float conversion, strip passes, bad pixel blur; progress
     * reports 1, 5, 10, 20 and 25, then rises to 95 while the first strip task runs.
     */
    protected Void calibrate() {
        
        if(this.isCancelled()) {
            return null;
        }
        
        // Progress starts at 1 before any loading, so the UI sees the task begin even when a
        // master load takes long.
        this.setProgress(1);
        
        // Rows are read by column: 1 is the type string, 2 the File and 15 a setting that is yes,
        // no, or any other string, which the analysis steps take as a Bayer pattern.
        Object[][] frameList = FrameListBuilder.build(CalibrationRegistry.frameListSource);
        
        // index 1 of a frame object holds its image
        lightWidth = ((BufferedImage) this.lightFrame[1]).getRaster().getWidth();
        lightHeight = ((BufferedImage) this.lightFrame[1]).getRaster().getHeight();
        
        bandCount = ((BufferedImage) this.lightFrame[1]).getRaster().getNumBands();
        
        // cropMargins index 0 is left, 1 right, 2 top, 3 bottom.
        cropLeft = this.cropMargins[0];
        cropTop = this.cropMargins[2];
        
        int cropRight = this.cropMargins[1];
        int cropBottom = this.cropMargins[3];
        
        // For a 6000 × 4000 light with margins left 100, right 50, top 20, bottom 30: croppedWidth
        // 5850, innerRight 5950, croppedHeight 3950, innerBottom 3970.
        int croppedWidth = lightWidth-cropLeft-cropRight;
        int croppedHeight = lightHeight-cropTop-cropBottom;
        
        innerRight = cropLeft + croppedWidth;
        innerBottom = cropTop + croppedHeight;
        
        // Measured before any conversion; the float stage and the flat branches measure it again.
        this.lightLevel =  ImageNormalizer.measureLevel(this.lightFrame);
        
        String selectedMethod;
        boolean linearDecoding;
        RawImageLoader rawImageLoader;
        DarkScaleAnalyzer darkScaleAnalyzer;
        
        // The bias is reloaded only when biasFile is another object than lastBiasFile; a reload
        // also clears the static pedestal and its raise count, so pedestal raises start over with
        // the new master.
        if(this.biasFile != null) {
            if(this.biasFile != lastBiasFile) {
                masterBias = null;
                this.pedestal = 0.0;
                if(this.adaptivePedestal == true) {
                     StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
                }
                this.pedestalRaises = 0;
                
                // load the masterBias
                selectedMethod = (String) TalbeVik.methodCombo.getItemAt(TalbeVik.methodCombo.getSelectedIndex());
                
                linearDecoding = false;
                
                if(TalbeVik.linearCheckBox.isSelected()) {
                    linearDecoding = true;
                }
                
                // Only the bias name, the bias file, the UI decoding choices and the bias frame
                // type code vary; every other argument is fixed and matches the dark, flat and map
                // loads.
                rawImageLoader = new RawImageLoader(
                    this.biasName,
                    "rawLinearImage",
                    true,
                    this.biasFile,
                    1.0,
                    1.0,
                    1.0,
                    false,
                    rawImageTag,
                    selectedMethod,
                    linearDecoding,
                    false,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    0,
                    nullOptions,
                    rawLabel,
                    null,
                    false,
                    false,
                    false,
                    1.0,
                    1.0,
                    null,
                    false,
                    CalibrationRegistry.rawDefaults,
                    null,
                    null,
                    null,
                    "getComposition",
                    false,
                    0.0,
                    TalbeVik.frameTypeCodes[9],
                    false,
                    null,
                    false
                );
                
                rawImageLoader.execute();

                // Polls every 100 ms. An interrupted sleep is ignored and the loop only checks
                // cancellation, which cancels the loader and abandons the run.
                while(!rawImageLoader.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ignore) {
                    }
                    if(this.isCancelled()) {
                        rawImageLoader.cancel(true);
                        rawImageLoader = null;
                        return null;
                    }
                }
                
                // Any failure of get cancels this worker, so the isCancelled check below returns
                // before masterBias is used.
                try {
                    masterBias = (Object[]) rawImageLoader.get();
                } catch(InterruptedException most_likely_cancelled) {
                    this.cancel(true);
                } catch(ExecutionException from_get) {
                    this.cancel(true);
                } catch(CancellationException most_likely) { 
                    this.cancel(true);
                }
                
                rawImageLoader = null;

                if(this.isCancelled()) {
                    return null;
                }
            }
            
            // The bias analysis runs only for dark scaling and only once per cached bias, because
            // slot 39 stays filled while the same bias is reused.
            if(masterBias[39] == null && this.scaleDarkFrames) { 

                // Read from the method combo; it becomes the Bayer pattern only when linear
                // decoding is checked.
                String bayerPattern = (String) TalbeVik.methodCombo.getItemAt(TalbeVik.methodCombo.getSelectedIndex());
                
                boolean useBayerPattern = false;
                
                if(TalbeVik.linearCheckBox.isSelected()) {
                    useBayerPattern = true;
                }
                
                StatusLog.log("2) CALIBRATE: analysing MasterBias for dark frame scaling...");
                // Defaults used when no frame list row matches: equalization off and an RGGB
                // pattern.
                String equalizeGaussian = "no";
                String bayerPatternBIAS = "RGGB";

                String lightBiasPath = this.biasFile.toString();
                // Finds this bias's row by its type code and by comparing path strings, not File
                // objects, and takes its column 15 setting.
                for(int i = 0; i < frameList.length; i++) {
                    if(CalibrationRegistry.typeOf(((String) frameList[i][1]).toString()).equals(TalbeVik.frameTypeCodes[9])) {
                        String biasPath = ((File) frameList[i][2]).toString();
                        if(lightBiasPath.equals(biasPath)) {
                            equalizeGaussian = (String) frameList[i][15];
                            break;
                        }
                        biasPath = null;
                    }
                }

                lightBiasPath = null;

                // A column 15 value other than yes or no is taken as the pattern and turns
                // equalization on; GBRG gives equalizeGaussian yes and bayerPatternBIAS GBRG.
                if(!equalizeGaussian.equals("no") && !equalizeGaussian.equals("yes")) {
                        bayerPatternBIAS = equalizeGaussian;
                        equalizeGaussian = "yes";
                    }

                // With linear decoding checked the UI overrides the frame list: equalization is on
                // and the combo selection becomes the pattern, except that the first entry of the
                // Bayer pattern list maps to RGGB.
                if(useBayerPattern == true) {
                    equalizeGaussian = "yes";
                    bayerPatternBIAS = bayerPattern;
                    if(bayerPatternBIAS.equals(TalbeVik.bayerPatterns[0])) {
                        bayerPatternBIAS = "RGGB";
                    }
                }

                if(this.isCancelled()) {
                    return null;
                }

                // Runs on the shared analysis executor rather than through execute, and is polled
                // every 100 ms like the loader.
                darkScaleAnalyzer = new DarkScaleAnalyzer(this.masterBias, equalizeGaussian, bayerPatternBIAS);
                CalibrationRegistry.analysisExecutor.submit(darkScaleAnalyzer);

                while(!darkScaleAnalyzer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ignore) {
                    }
                    if(this.isCancelled()) {
                        darkScaleAnalyzer.cancel(true);
                        darkScaleAnalyzer = null;
                        return null;
                    }
                }

                Object[][] analysisResults = null;

                try {
                    analysisResults = (Object[][]) darkScaleAnalyzer.get();
                } catch(InterruptedException most_likely_cancelled) {
                    this.cancel(true);
                } catch(ExecutionException from_get) {
                    this.cancel(true);
                } catch(CancellationException most_likely) { 
                    this.cancel(true);
                }

                darkScaleAnalyzer = null;

                if(this.isCancelled()) {
                    return null;
                }

                double[] scaleFactors = null;

                // One value per result row, taken from column 1 and unboxed, so each must be a
                // non-null Double.
                scaleFactors = new double[analysisResults.length];

                for(int i = 0; i < analysisResults.length; i++) {
                    scaleFactors[i] = (Double) analysisResults[i][1];
                }

                analysisResults = null;

                // Stored in the cached master, so later frames using the same bias skip the
                // analysis.
                this.masterBias[39] = scaleFactors;

                scaleFactors = null;
            }

            if(this.isCancelled()) {
                return null;
            }
            
            // Updated before the size check, so a bias whose size differs still stays cached for
            // the next frame.
            lastBiasFile = this.biasFile;
            
            // From here imageWidth, imageHeight, pixelCount and calibrationBandCount describe the
            // bias; the dark, flat and map blocks overwrite them in turn.
            imageWidth = ((BufferedImage) this.masterBias[1]).getWidth();
            imageHeight = ((BufferedImage) this.masterBias[1]).getHeight();
            
            this.calibrationBandCount = ((BufferedImage) this.masterBias[1]).getRaster().getNumBands();
            
            pixelCount = imageWidth * imageHeight;
            
            // Non-short-circuit OR; either dimension differing shows a dialog and ends the run
            // before any pixel of the light is changed.
            if((imageWidth != lightWidth) | (imageHeight != lightHeight)) {
                JTextArea textArea = new JTextArea();
                textArea.append(" Bias calibration is not possible due to different frame dimensions" + System.lineSeparator());
                textArea.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                textArea.append(" the calibration frame has a dimension of: " + imageWidth + " x " + imageHeight + System.lineSeparator());
                CalibrationMessageDialog cmd = new CalibrationMessageDialog();
                cmd.show(textArea);
                textArea = null;
                cmd = null;
                
                return null;
            }
        }
        
        if(this.isCancelled()) {
            return null;
        }
        
        // The same load, analyse and check sequence follows for the dark.
        this.setProgress(5);
        
        if(this.darkFile != null) {
            // A reloaded dark also resets the static pedestal and its raise count, like a reloaded
            // bias.
            if(this.darkFile != lastDarkFile) {
                masterDark = null;
                this.pedestal = 0.0;
                if(this.adaptivePedestal == true) {
                    StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
                }
                this.pedestalRaises = 0;
                
                // load the masterDark
                selectedMethod = (String) TalbeVik.methodCombo.getItemAt(TalbeVik.methodCombo.getSelectedIndex());
                
                linearDecoding = false;
                
                if(TalbeVik.linearCheckBox.isSelected()) {
                    linearDecoding = true;
                }
                
                // The same loader call as for the bias, with the dark name and file and the dark
                // frame type code.
                rawImageLoader = new RawImageLoader(
                    this.darkName,
                    "rawLinearImage",
                    true,
                    this.darkFile,
                    1.0,
                    1.0,
                    1.0,
                    false,
                    rawImageTag,
                    selectedMethod,
                    linearDecoding,
                    false,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    0,
                    nullOptions,
                    rawLabel,
                    null,
                    false,
                    false,
                    false,
                    1.0,
                    1.0,
                    null,
                    false,
                    CalibrationRegistry.rawDefaults,
                    null,
                    null,
                    null,
                    "getComposition",
                    false,
                    0.0,
                    TalbeVik.frameTypeCodes[8],
                    false,
                    null,
                    false
                );
                
                rawImageLoader.execute();
                
                while(!rawImageLoader.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ignore) {
                    }
                    if(this.isCancelled()) {
                        rawImageLoader.cancel(true);
                        rawImageLoader = null;
                        return null;
                    }
                }
                
                // A failed get cancels this worker; the check that follows returns before
                // masterDark is read.
                try {
                    masterDark = (Object[]) rawImageLoader.get();
                } catch(InterruptedException most_likely_cancelled) {
                    this.cancel(true);
                } catch(ExecutionException from_get) {
                    this.cancel(true);
                } catch(CancellationException most_likely) { 
                    this.cancel(true);
                }
                
                rawImageLoader = null;

                if(this.isCancelled()) {
                    return null;
                }
            }
            
            // analyse the masterDark when dark scaling lacks its factors or the adaptive pedestal lacks its offsets
            
            boolean calculateGauss = false;
            
            // Analysis runs when dark scaling is on and slot 39 or 41 is empty, or when the
            // adaptive pedestal is on and slot 40 is empty; a single analysis fills all three
            // slots.
            if(masterDark[39] == null | masterDark[41] == null) {
                if(this.scaleDarkFrames) {
                    calculateGauss = true;
                }
            }

            if(this.adaptivePedestal) {
                if(masterDark[40] == null) {
                    calculateGauss = true;
                }
            }

            if(calculateGauss == true) {

                String bayerPattern = (String) TalbeVik.methodCombo.getItemAt(TalbeVik.methodCombo.getSelectedIndex());
                
                boolean useBayerPattern = false;
                
                if(TalbeVik.linearCheckBox.isSelected()) {
                    useBayerPattern = true;
                }
                
                StatusLog.log("2) CALIBRATE: analysing MasterDark for dark frame scaling...");
                String equalizeGaussian = "no";
                String bayerPatternDark = "RGGB";

                // Path string compared with the frame list rows, so a row matches by path even
                // when its File object differs.
                String lightDarkPath = this.darkFile.toString();
                
                if(this.isCancelled()) {
                    return null;
                }
                
                // The same lookup as for the bias, but this loop also checks cancellation on every
                // row.
                for(int i = 0; i < frameList.length; i++) {
                    if(this.isCancelled()) {
                        return null;
                    }
                    if(CalibrationRegistry.typeOf(((String) frameList[i][1]).toString()).equals(TalbeVik.frameTypeCodes[8])) {
                        String darkPath = ((File) frameList[i][2]).toString();
                        if(lightDarkPath.equals(darkPath)) {
                            equalizeGaussian = (String) frameList[i][15];
                            break;
                        }
                        darkPath = null;
                    }
                }

                lightDarkPath = null;

                // After this step equalizeGaussian is yes whenever column 15 named a pattern; the
                // linear check box can still override both values below.
                if(!equalizeGaussian.equals("no") && !equalizeGaussian.equals("yes")) {
                    bayerPatternDark = equalizeGaussian;
                    equalizeGaussian = "yes";
                }

                if(useBayerPattern == true) {
                    equalizeGaussian = "yes";
                    bayerPatternDark = bayerPattern;
                    if(bayerPatternDark.equals(TalbeVik.bayerPatterns[0])) {
                        bayerPatternDark = "RGGB";
                    }
                }
                
                if(this.isCancelled()) {
                    return null;
                }

                // The dark analysis reuses the bias analyzer type with the dark frame and its own
                // equalization and pattern.
                darkScaleAnalyzer = new DarkScaleAnalyzer(this.masterDark, equalizeGaussian, bayerPatternDark);
                CalibrationRegistry.analysisExecutor.submit(darkScaleAnalyzer);

                while(!darkScaleAnalyzer.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ignore) {
                    }
                    if(this.isCancelled()) {
                        darkScaleAnalyzer.cancel(true);
                        darkScaleAnalyzer = null;
                        return null;
                    }
                }

                Object[][] analysisResults = null;

                try {
                    analysisResults = (Object[][]) darkScaleAnalyzer.get();
                } catch(InterruptedException most_likely_cancelled) {
                    this.cancel(true);
                } catch(ExecutionException from_get) {
                    this.cancel(true);
                } catch(CancellationException most_likely) { 
                    this.cancel(true);
                }

                darkScaleAnalyzer = null;

                if(this.isCancelled()) {
                    return null;
                }

                double[] gaussSigmas = null;
                double[] scaleFactors = null;
                double[] offSets = null;

                // All three arrays have one entry per result row; the sigma count later chooses
                // how the pedestal is raised.
                gaussSigmas = new double[analysisResults.length];
                scaleFactors = new double[analysisResults.length];
                offSets = new double[analysisResults.length];

                // Column 1 of each result row goes to the scale factors, column 2 to the sigmas and column 3 to the
                // offsets, one entry per row.
                for(int i = 0; i < analysisResults.length; i++) {
                    scaleFactors[i] = (Double) analysisResults[i][1];
                    gaussSigmas[i] = (Double) analysisResults[i][2];
                    offSets[i] = (Double) analysisResults[i][3];
                }

                analysisResults = null;

                // All three slots are replaced together, even when only one was missing.
                this.masterDark[39] = scaleFactors;
                this.masterDark[40] = gaussSigmas;
                this.masterDark[41] = offSets;

                gaussSigmas = null;
                scaleFactors = null;
                offSets = null;
            }
            
            // As for the bias, the key is updated before the size check.
            lastDarkFile = this.darkFile;
            
            // The dark's size and band count now replace the bias values.
            imageWidth = ((BufferedImage) this.masterDark[1]).getWidth();
            imageHeight = ((BufferedImage) this.masterDark[1]).getHeight();
            
            this.calibrationBandCount = ((BufferedImage) this.masterDark[1]).getRaster().getNumBands();
            
            pixelCount = imageWidth * imageHeight;
            
            // Same dimension rule as for the bias; a mismatch ends the run after the dialog.
            if((imageWidth != lightWidth) | (imageHeight != lightHeight)) {
                JTextArea textArea = new JTextArea();
                textArea.append(" Dark calibration is not possible due to different frame dimensions" + System.lineSeparator());
                textArea.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                textArea.append(" the calibration frame has a dimension of: " + imageWidth + " x " + imageHeight + System.lineSeparator());
                CalibrationMessageDialog cmd = new CalibrationMessageDialog();
                cmd.show(textArea);
                textArea = null;
                cmd = null;
                return null;
            }
        }
        
        if(this.isCancelled()) {
            return null;
        }
        
        // The flat follows; it adds a normalization step and a channel count check.
        this.setProgress(10);
        
        if(this.flatFile != null) {
            // A reloaded flat also resets the static pedestal and its raise count.
            if(this.flatFile != lastFlatFile) {
                masterFlat = null;
                this.pedestal = 0.0;
                if(this.adaptivePedestal == true) {
                     StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
                }
                this.pedestalRaises = 0;
                
                // load the masterFlat
                selectedMethod = (String) TalbeVik.methodCombo.getItemAt(TalbeVik.methodCombo.getSelectedIndex());
                
                linearDecoding = false;
                
                if(TalbeVik.linearCheckBox.isSelected()) {
                    linearDecoding = true;
                }
                
                // The same loader call, now with the flat name and file and the flat frame type
                // code.
                rawImageLoader = new RawImageLoader(
                    this.flatName,
                    "rawLinearImage",
                    true,
                    this.flatFile,
                    1.0,
                    1.0,
                    1.0,
                    false,
                    rawImageTag,
                    selectedMethod,
                    linearDecoding,
                    false,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    0,
                    nullOptions,
                    rawLabel,
                    null,
                    false,
                    false,
                    false,
                    1.0,
                    1.0,
                    null,
                    false,
                    CalibrationRegistry.rawDefaults,
                    null,
                    null,
                    null,
                    "getComposition",
                    false,
                    0.0,
                    TalbeVik.frameTypeCodes[7],
                    false,
                    null,
                    false
                );
                
                rawImageLoader.execute();
                
                while(!rawImageLoader.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ignore) {
                    }
                    if(this.isCancelled()) {
                        rawImageLoader.cancel(true);
                        rawImageLoader = null;
                        return null;
                    }
                }
                
                try {
                    // A failed get cancels this worker, so masterFlat is not read after a failed
                    // load.
                    masterFlat = (Object[]) rawImageLoader.get();
                } catch(InterruptedException most_likely_cancelled) {
                    this.cancel(true);
                } catch(ExecutionException from_get) {
                    this.cancel(true);
                } catch(CancellationException most_likely) { 
                    this.cancel(true);
                }
                
                rawImageLoader = null;

                if(this.isCancelled()) {
                    return null;
                }
            }
            
            // Normalization is computed once per cached flat; slot 5 keeps it for later frames.
            if(masterFlat[5] == null) { 
                String bayerPattern = (String) TalbeVik.methodCombo.getItemAt(TalbeVik.methodCombo.getSelectedIndex());
                
                boolean useBayerPattern = false;
                
                if(TalbeVik.linearCheckBox.isSelected()) {
                    useBayerPattern = true;
                }
                
                StatusLog.log("2) CALIBRATE: analysing MasterFlat for normalization of flat-field correction...");
                
                if(this.isCancelled()) {
                    return null;
                }
                
                // Defaults when no frame list row matches the flat: no equalization, RGGB.
                String equalizeGaussian = "no";
                String bayerPatternFlat = "RGGB";

                String lightFlatPath = this.flatFile.toString();
                
                // Matches the flat by its frame type code and path string and reads its column 15
                // setting.
                for(int i = 0; i < frameList.length; i++) {
                    if(this.isCancelled()) {
                        return null;
                    }
                    if(CalibrationRegistry.typeOf(((String) frameList[i][1]).toString()).equals(TalbeVik.frameTypeCodes[7])) {
                        String flatPath = ((File) frameList[i][2]).toString();
                        if(lightFlatPath.equals(flatPath)) {
                            equalizeGaussian = (String) frameList[i][15];
                            break;
                        }
                        flatPath = null;
                    }
                }

                lightFlatPath = null;

                // After this step and the override below, equalizeGaussian is always yes or no, so
                // exactly one analyze call below runs.
                if(!equalizeGaussian.equals("no") && !equalizeGaussian.equals("yes")) {
                    bayerPatternFlat = equalizeGaussian;
                    equalizeGaussian = "yes";
                }

                if(useBayerPattern == true) {
                    equalizeGaussian = "yes";
                    bayerPatternFlat = bayerPattern;
                    if(bayerPatternFlat.equals(TalbeVik.bayerPatterns[0])) {
                        bayerPatternFlat = "RGGB";
                    }
                }
                
                if(this.isCancelled()) {
                    return null;
                }
                
                double[] normalization = null;

                // With equalization the analysis gets the Bayer pattern; otherwise the
                // one-argument form is used.
                if(equalizeGaussian.equals("yes")) {
                    normalization = FlatFieldAnalyzer.analyze((BufferedImage) this.masterFlat[1], bayerPatternFlat);
                } else if (equalizeGaussian.equals("no")) {
                    normalization = FlatFieldAnalyzer.analyze((BufferedImage) this.masterFlat[1]);
                }

                this.masterFlat[5] = normalization;

                normalization = null;
            }

            // The run works on the cached array itself, not a copy of it.
            this.flatNormalization = (double[]) this.masterFlat[5];
            
            if(this.isCancelled()) {
                return null;
            }
            
            // Updated before the checks, so a flat that fails them stays cached.
            lastFlatFile = this.flatFile;
            
            imageWidth = ((BufferedImage) this.masterFlat[1]).getWidth();
            imageHeight = ((BufferedImage) this.masterFlat[1]).getHeight();
            
            this.calibrationBandCount = ((BufferedImage) this.masterFlat[1]).getRaster().getNumBands();
            
            pixelCount = imageWidth * imageHeight;
            
            if((imageWidth != lightWidth) | (imageHeight != lightHeight)) {
                JTextArea textArea = new JTextArea();
                textArea.append(" Flat field calibration is not possible due to different frame dimensions" + System.lineSeparator());
                textArea.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                textArea.append(" the calibration frame has a dimension of: " + imageWidth + " x " + imageHeight + System.lineSeparator());
                CalibrationMessageDialog cmd = new CalibrationMessageDialog();
                cmd.show(textArea);
                textArea = null;
                cmd = null;
                return null;
            }
            
            // One normalization entry per flat channel, checked against the light's bands; a
            // one-entry normalization with a three-band light stops here.
            if(this.flatNormalization.length != bandCount) {
                JTextArea textArea = new JTextArea();
                textArea.append(" Flat field calibration is not possible" + System.lineSeparator());
                textArea.append(" The masterflat and the light frame aren't compatible" + System.lineSeparator());
                textArea.append(" The masterflat has " + flatNormalization.length + " channels and " + System.lineSeparator());
                textArea.append(" the light frame has " + bandCount + " channels." + System.lineSeparator());
                CalibrationMessageDialog cmd = new CalibrationMessageDialog();
                cmd.show(textArea);
                textArea = null;
                cmd = null;
                return null;
            }
        }
        
        if(this.isCancelled()) {
            return null;
        }
        
        this.setProgress(20);
                        
        // Unlike the other masters, a new map does not reset the pedestal.
        if(this.badPixelMapFile != null) {
            if(this.badPixelMapFile != lastBadPixelMapFile) {
                badPixelMap = null;
                
                // load the badPixelMap
                selectedMethod = (String) TalbeVik.methodCombo.getItemAt(TalbeVik.methodCombo.getSelectedIndex());
                
                linearDecoding = false;
                
                if(TalbeVik.linearCheckBox.isSelected()) {
                    linearDecoding = true;
                }
                
                // The same loader call once more, with the map name and file and the map frame
                // type code.
                rawImageLoader = new RawImageLoader(
                    this.badPixelMapName,
                    "rawLinearImage",
                    true,
                    this.badPixelMapFile,
                    1.0,
                    1.0,
                    1.0,
                    false,
                    rawImageTag,
                    selectedMethod,
                    linearDecoding,
                    false,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    false,
                    null,
                    0,
                    nullOptions,
                    rawLabel,
                    null,
                    false,
                    false,
                    false,
                    1.0,
                    1.0,
                    null,
                    false,
                    CalibrationRegistry.rawDefaults,
                    null,
                    null,
                    null,
                    "getComposition",
                    false,
                    0.0,
                    TalbeVik.frameTypeCodes[6],
                    false,
                    null,
                    false
                );
                
                rawImageLoader.execute();
                
                while(!rawImageLoader.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ignore) {
                    }
                    if(this.isCancelled()) {
                        rawImageLoader.cancel(true);
                        rawImageLoader = null;
                        return null;
                    }
                }
                
                try {
                    // A failed get cancels this worker; the check below returns before the map is
                    // used.
                    badPixelMap = (Object[]) rawImageLoader.get();
                } catch(InterruptedException most_likely_cancelled) {
                    this.cancel(true);
                } catch(ExecutionException from_get) {
                    this.cancel(true);
                } catch(CancellationException most_likely) { 
                    this.cancel(true);
                }
                
                rawImageLoader = null;
                
                if(this.isCancelled()) {
                    return null;
                }
            }
                                
            // Updated before the size check, so a mismatched map also stays cached.
            lastBadPixelMapFile = this.badPixelMapFile;
            
            // The map is checked last, so its size and band count are what pixelCount and
            // calibrationBandCount hold for the blur stage.
            imageWidth = ((BufferedImage) this.badPixelMap[1]).getWidth();
            imageHeight = ((BufferedImage) this.badPixelMap[1]).getHeight();
            pixelCount = imageWidth * imageHeight;
            this.calibrationBandCount = ((BufferedImage) this.badPixelMap[1]).getRaster().getNumBands();
            
            if((imageWidth != lightWidth) | (imageHeight != lightHeight)) {
                JTextArea textArea = new JTextArea();
                textArea.append(" BPM calibration is not possible due to different frame dimensions" + System.lineSeparator());
                textArea.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                textArea.append(" the calibration frame has a dimension of: " + imageWidth + " x " + imageHeight + System.lineSeparator());
                CalibrationMessageDialog cmd = new CalibrationMessageDialog();
                cmd.show(textArea);
                textArea = null;
                cmd = null;
                return null;
            }
        }
        
        if(this.isCancelled()) {
            return null;
        }
        
        // Progress stays at 25 through any float conversion until the strip passes report.
        this.setProgress(25); 
        
        // when the light or any master is in 32bits floats, all frames are converted to 32bits normalized floats
        
        ImageTypeConverter converter;
        
        // determining if floating point mode ! i.e. 32nf
        
        if(((BufferedImage) this.lightFrame[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
            this.floatingPointMode = true;
        }

        // A master counts only when its file was given and it is loaded; one float master puts the
        // whole run in float mode even when the light is integer.
        if(this.biasFile !=  null) {
            if(this.masterBias != null) {
                if(((BufferedImage) this.masterBias[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
                    this.floatingPointMode = true;
                }
            }
        }

        if(this.darkFile != null) {
            if(this.masterDark != null) {
                if(((BufferedImage) this.masterDark[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
                    this.floatingPointMode = true;
                }
            }
        }

        if(this.flatFile != null) {
            if(this.masterFlat != null) {
                if(((BufferedImage) this.masterFlat[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
                    this.floatingPointMode = true;
                }
            }
        }

        // In float mode each frame is converted unless it is already float with a measured level
        // of exactly 1.0; the converter's result replaces the field.
        if(this.floatingPointMode == true) {
            
            StatusLog.log("2) CALIBRATE: performing calibration in 32bits normalized floats...");
        
            // Non-short-circuit OR, so the level is measured even when the type test alone would
            // decide.
            if((((BufferedImage) this.lightFrame[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) | (ImageNormalizer.measureLevel(this.lightFrame) != 1.0)) {
                StatusLog.log("2) CALIBRATE: converting data to 32bits normalized floats...");
                // Converts to float with target level 1.0 on the conversion executor, polled every
                // 100 ms until done or cancelled.
                converter = new ImageTypeConverter(this.lightFrame, DataBuffer.TYPE_FLOAT, 1.0, true);
                CalibrationRegistry.conversionExecutor.submit(converter);

                while(!converter.isDone()) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ignore) {
                    }
                    if(this.isCancelled()) {
                        converter.cancel(true);
                        converter = null;
                        return null;
                    }
                }            

                try {
                    this.lightFrame = (Object[]) converter.get();
                } catch(InterruptedException most_likely_cancelled) {
                    this.cancel(true);
                } catch(ExecutionException from_get) {
                    // Only conversion failures are passed to ErrorReporter before cancelling;
                    // interruption and cancellation just cancel.
                    ErrorReporter.report(from_get, new String("ImageObjectConverterWorker"));
                    this.cancel(true);
                } catch(CancellationException most_likely) { 
                    this.cancel(true);
                }

                converter = null;
                
                // Re-measured so lightLevel matches the converted frame.
                this.lightLevel =  ImageNormalizer.measureLevel(this.lightFrame);
            }

            if(this.biasFile !=  null) {
                if(this.masterBias != null) {
                    // The bias is converted under the same rule as the light: not float, or level
                    // not exactly 1.0.
                    if((((BufferedImage) this.masterBias[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) | (ImageNormalizer.measureLevel(this.masterBias) != 1.0)) {
                        StatusLog.log("2) CALIBRATE: converting MasterBias to 32bits normalized floats...");
                        converter = new ImageTypeConverter(this.masterBias, DataBuffer.TYPE_FLOAT, 1.0, true);
                        CalibrationRegistry.conversionExecutor.submit(converter);

                        while(!converter.isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch(InterruptedException ignore) {
                            }
                            if(this.isCancelled()) {
                                converter.cancel(true);
                                converter = null;
                                return null;
                            }
                        }            

                        try {
                            // Assigning through this writes the static masterBias, so the cached
                            // bias becomes the float version for later frames using the same bias.
                            this.masterBias = (Object[]) converter.get();
                        } catch(InterruptedException most_likely_cancelled) {
                            this.cancel(true);
                        } catch(ExecutionException from_get) {
                            ErrorReporter.report(from_get, new String("ImageObjectConverterWorker"));
                            this.cancel(true);
                        } catch(CancellationException most_likely) { 
                            this.cancel(true);
                        }

                        converter = null;
                    }
                }
            }

            if(this.darkFile != null) {
                if(this.masterDark != null) {
                    // The same conversion rule applied to the dark.
                    if((((BufferedImage) this.masterDark[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) | (ImageNormalizer.measureLevel(this.masterDark) != 1.0)) {
                        StatusLog.log("2) CALIBRATE: converting MasterDark to 32bits normalized floats...");
                        converter = new ImageTypeConverter(this.masterDark, DataBuffer.TYPE_FLOAT, 1.0, true);
                        CalibrationRegistry.conversionExecutor.submit(converter);

                        while(!converter.isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch(InterruptedException ignore) {
                            }
                            if(this.isCancelled()) {
                                converter.cancel(true);
                                converter = null;
                                return null;
                            }
                        }            

                        try {
                            // Also replaces the static cache, so later frames with this dark get
                            // the float version.
                            this.masterDark = (Object[]) converter.get();
                        } catch(InterruptedException most_likely_cancelled) {
                            this.cancel(true);
                        } catch(ExecutionException from_get) {
                            ErrorReporter.report(from_get, new String("ImageObjectConverterWorker"));
                            this.cancel(true);
                        } catch(CancellationException most_likely) { 
                            this.cancel(true);
                        }

                        converter = null;
                    }
                }
            }

            if(this.flatFile != null) {
                if(this.masterFlat != null) {
                    // The same conversion rule applied to the flat.
                    if((((BufferedImage) this.masterFlat[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) | (ImageNormalizer.measureLevel(this.masterFlat) != 1.0)) {
                        StatusLog.log("2) CALIBRATE: converting MasterFlat to 32bits normalized floats...");
                        converter = new ImageTypeConverter(this.masterFlat, DataBuffer.TYPE_FLOAT, 1.0, true);
                        CalibrationRegistry.conversionExecutor.submit(converter);

                        while(!converter.isDone()) {
                            try {
                                Thread.sleep(100);
                            } catch(InterruptedException ignore) {
                            }
                            if(this.isCancelled()) {
                                converter.cancel(true);
                                converter = null;
                                return null;
                            }
                        }            

                        try {
                            // Replaces the static flat cache with the converted frame, as for bias
                            // and dark.
                            this.masterFlat = (Object[]) converter.get();
                        } catch(InterruptedException most_likely_cancelled) {
                            this.cancel(true);
                        } catch(ExecutionException from_get) {
                            ErrorReporter.report(from_get, new String("ImageObjectConverterWorker"));
                            this.cancel(true);
                        } catch(CancellationException most_likely) { 
                            this.cancel(true);
                        }

                        converter = null;
                    }
                }
            }
        }
        
        // Thread count comes from the shared UI class and sets both the strip count and the number
        // of tasks per pass.
        int threadCount = TalbeVik.threadCount;
        
        // One strip per thread, each stripHeight rows, the last clipped to the height. For 1000
        // rows and 8 threads stripHeight is 126: strips 0–126, 126–252, up to 882–1000. When
        // threadCount exceeds the height, later strips start at or past their clipped end.
        int stripHeight = (imageHeight / threadCount) + 1;
        
        int[][] stripY0Y1 = new int[threadCount][2];
        
        for(int i = 0; i < threadCount; i++) {
            stripY0Y1[i][0] = i * stripHeight;
            stripY0Y1[i][1] = (i * stripHeight) + stripHeight;
            if(stripY0Y1[i][1] > imageHeight) {
                stripY0Y1[i][1] = imageHeight;
            }
        }
        
        if(this.isCancelled()) {
            return null;
        }
                
        // The branch below picks one worker type from which of bias, dark and flat are given;
        // every branch uses the same pass loop and pedestal step.
        if(this.biasFile != null) {
            if(this.darkFile == null) {
                if(this.flatFile == null) {
                    // Bias only. The constructor turns the adaptive pedestal off without a dark,
                    // so this loop always makes exactly one pass, with needsRerun set.
                    boolean rerun = true;
                    while(rerun == true) {
                        // Reset before every pass, so the pedestal decision sees only this pass's
                        // negatives.
                        this.negativeCount = 0;
                        if(this.adaptivePedestal == false) {
                            this.needsRerun = true;
                        }
                        // One SubtractReferenceWorker per strip, each given this instance and its
                        // row range, all submitted to the shared executor.
                        SubtractReferenceWorker[] calibrationTasks = new SubtractReferenceWorker[threadCount];
                        for(int i = 0; i < threadCount; i++) {
                            calibrationTasks[i] = new SubtractReferenceWorker(this, stripY0Y1[i][0], stripY0Y1[i][1]);
                            TalbeVik.executorService.submit(calibrationTasks[i]);
                        }
                        // Tasks are awaited in index order; progress updates only while waiting on
                        // task 0, mapping its progress of 0 to 100 onto 25 to 95.
                        for(int i = 0; i < threadCount; i++) {
                            while(!calibrationTasks[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch(InterruptedException ignore) {
                                    // An interrupt during the wait, as from cancel(true) on this
                                    // worker, cancels every unfinished task and abandons the run
                                    // at once.
                                    if(calibrationTasks != null) {
                                        for(int j = 0; j < threadCount; j++) {
                                            if(calibrationTasks[j] != null) {
                                                if(!calibrationTasks[j].isDone()) {
                                                    calibrationTasks[j].cancel(true);
                                                }
                                                calibrationTasks[j] = null;
                                            }
                                        }
                                        calibrationTasks = null;
                                    }
                                    return null;
                                }
                                
                                if(i == 0) {
                                    this.setProgress(25 + (int) (calibrationTasks[i].getProgress() * 0.7));
                                }
                            }
                            // A failed task cancels this worker; the check below then cancels
                            // every task not yet done.
                            try {
                                calibrationTasks[i].get();
                                calibrationTasks[i] = null;
                            } catch(InterruptedException most_likely_cancelled) {
                                this.cancel(true);
                            } catch(ExecutionException from_get) {
                                this.cancel(true);
                            } catch(CancellationException most_likely) { 
                                this.cancel(true);
                            }

                            if(this.isCancelled()) {
                                if(calibrationTasks != null) {
                                    for(int j = 0; j < threadCount; j++) {
                                        if(calibrationTasks[j] != null) {
                                            if(!calibrationTasks[j].isDone()) {
                                                calibrationTasks[j].cancel(true);
                                            }
                                            calibrationTasks[j] = null;
                                        }
                                    }
                                    calibrationTasks = null;
                                }
                                return null;
                            }
                        }
                        
                        calibrationTasks = null;
                        
                        // Pedestal step: while fewer than three raises were made and more than 100
                        // negatives were clipped, raise and run again. Otherwise one more pass
                        // runs if needsRerun was still false. Counts of 500, 400, 300, 50 give
                        // raises after passes one to three and end after pass four; 50 then 50
                        // gives two passes.
                        if(this.adaptivePedestal == true) {
                            if((this.pedestalRaises < 3) && (this.negativeCount > 100)) {
                                this.pedestalRaises++;
                                // Sigma choice by array length: one entry uses it, three use the
                                // middle one, four use the mean of entries 1 and 2. Any other
                                // length leaves the pedestal unchanged but still counts a raise.
                                // With {0.002, 0.003, 0.004} the pedestal grows by 8 × 0.003 =
                                // 0.024.
                                double[] darkSigmas = (double[]) this.masterDark[40];
                                int darkSigmaCount = darkSigmas.length;
                                if(darkSigmaCount == 1) {
                                    pedestal += 8 * darkSigmas[0];
                                } else if(darkSigmaCount == 3) {
                                    pedestal += 8 * darkSigmas[1];
                                } else if(darkSigmaCount == 4) {
                                    pedestal += 8 * (darkSigmas[1] + darkSigmas[2]) / 2.0;
                                }
                                StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestal, 10));
                                // After the third raise needsRerun is set, so the next pass is the
                                // last one.
                                if(this.pedestalRaises == 3) {
                                    this.needsRerun = true;
                                }
                                rerun = true;
                            } else {
                                if(this.needsRerun == false) {
                                    this.needsRerun = true;
                                    rerun = true;
                                } else {
                                    rerun = false;
                                }
                            }
                        } else {
                            // With the adaptive pedestal off the single pass is final.
                            rerun = false; 
                        }
                    }
                } else { // darkFile is null and flatFile is not null
                    // Bias and flat: the level is measured again and stored in slot 23 of the
                    // light frame before the weighted passes.
                    this.lightLevel = ImageNormalizer.measureLevel(this.lightFrame);
                    this.lightFrame[23] = this.lightLevel;
                    
                    boolean rerun = true;
                    while(rerun == true) {
                        this.negativeCount = 0;
                        if(this.adaptivePedestal == false) {
                            this.needsRerun = true;
                        }
                        // Same strip scheme with WeightedSubtractWorker.
                        WeightedSubtractWorker[] calibrationTasks = new WeightedSubtractWorker[threadCount];
                        for(int i = 0; i < threadCount; i++) {
                            calibrationTasks[i] = new WeightedSubtractWorker(this, stripY0Y1[i][0], stripY0Y1[i][1]);
                            TalbeVik.executorService.submit(calibrationTasks[i]);
                        }
                        for(int i = 0; i < threadCount; i++) {
                            while(!calibrationTasks[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch(InterruptedException ignore) {
                                    if(calibrationTasks != null) {
                                        for(int j = 0; j < threadCount; j++) {
                                            if(calibrationTasks[j] != null) {
                                                if(!calibrationTasks[j].isDone()) {
                                                    calibrationTasks[j].cancel(true);
                                                }
                                                calibrationTasks[j] = null;
                                            }
                                        }
                                        calibrationTasks = null;
                                    }
                                    return null;
                                }

                                if(i == 0) {
                                    this.setProgress(25 + (int) (calibrationTasks[i].getProgress() * 0.7));
                                }
                            }
                            try {
                                calibrationTasks[i].get();
                                calibrationTasks[i] = null;
                            } catch(InterruptedException most_likely_cancelled) {
                                this.cancel(true);
                            } catch(ExecutionException from_get) {
                                this.cancel(true);
                            } catch(CancellationException most_likely) { 
                                this.cancel(true);
                            }

                            if(this.isCancelled()) {
                                if(calibrationTasks != null) {
                                    for(int j = 0; j < threadCount; j++) {
                                        if(calibrationTasks[j] != null) {
                                            if(!calibrationTasks[j].isDone()) {
                                                calibrationTasks[j].cancel(true);
                                            }
                                            calibrationTasks[j] = null;
                                        }
                                    }
                                    calibrationTasks = null;
                                }
                                return null;
                            }
                        }
                        
                        calibrationTasks = null;
                        
                        // The adaptive pedestal is always off in this branch, so the loop ends
                        // after its first pass.
                        if(this.adaptivePedestal == true) {
                            if((this.pedestalRaises < 3) && (this.negativeCount > 100)) {
                                this.pedestalRaises++;
                                double[] darkSigmas = (double[]) this.masterDark[40];
                                int darkSigmaCount = darkSigmas.length;
                                if(darkSigmaCount == 1) {
                                    pedestal += 8 * darkSigmas[0];
                                } else if(darkSigmaCount == 3) {
                                    pedestal += 8 * darkSigmas[1];
                                } else if(darkSigmaCount == 4) {
                                    pedestal += 8 * (darkSigmas[1] + darkSigmas[2]) / 2.0;
                                }
                                StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestal, 10));
                                if(this.pedestalRaises == 3) {
                                    this.needsRerun = true;
                                }
                                rerun = true;
                            } else {
                                if(this.needsRerun == false) {
                                    this.needsRerun = true;
                                    rerun = true;
                                } else {
                                    rerun = false;
                                }
                            }
                        } else {
                            rerun = false; 
                        }
                    }
                    // Only this reference is dropped; the cached masterFlat keeps its slot 5.
                    this.flatNormalization = null;
                }
            } else { // darkFile is not null
                // Bias and dark without flat.
                if(this.flatFile == null) {
                    // A preset wins: when given, it is used as is and the fit below is skipped.
                    double[] scaleFactors = this.presetScaleFactors;
                    this.darkScaleFactors = this.presetScaleFactors;

                    // The fit needs masterBias slot 39 and masterDark slots 39 and 41, which the
                    // analysis steps fill whenever dark scaling is on.
                    if(this.scaleDarkFrames == true && this.presetScaleFactors == null) {
                        double[] biasGaussSigmas = (double[]) this.masterBias[39];
                        double[] darkGaussModes = (double[]) this.masterDark[39];
                        double[] darkGaussOffSets = (double[]) this.masterDark[41];
                        // masterDark[18] and [17] are unboxed here, so they must hold Double
                        // values. The fit also needs masterBias[39], which exists only in this
                        // biasFile branch.
                        double darkShadowsClipping = (double) this.masterDark[18];
                        double darkHighlightClipping = (double) this.masterDark[17];
                        // Argument order pairs the dark shadows clipping with scaleMin and the
                        // highlight clipping with scaleMax.
                        DarkScaleFitter dsFitter = new DarkScaleFitter(this, biasGaussSigmas, darkGaussModes, darkGaussOffSets, darkShadowsClipping, this.scaleMin, darkHighlightClipping, this.scaleMax);
                        TalbeVik.executorService.submit(dsFitter);
                        // Polled every 50 ms; an interrupt cancels the fitter and abandons the
                        // run.
                        while(!dsFitter.isDone()) {
                            try {
                                Thread.sleep(50);
                            } catch(InterruptedException ignore) {
                                if(dsFitter != null) {
                                    if(!dsFitter.isDone()) {
                                        dsFitter.cancel(true);
                                    }
                                    dsFitter = null;
                                }
                                return null;
                            }
                        }
                        try {
                            // On failure scaleFactors keeps the preset value, null in this path,
                            // and this worker is cancelled.
                            scaleFactors = (double[]) dsFitter.get();
                        } catch(InterruptedException most_likely_cancelled) {
                            this.cancel(true);
                        } catch(ExecutionException from_get) {
                            this.cancel(true);
                        } catch(CancellationException most_likely) { 
                            this.cancel(true);
                        }
                        dsFitter = null;
                        // Published for getDarkScaleFactors only when the fit ran.
                        this.darkScaleFactors = scaleFactors;
                    }
                    // Here the adaptive pedestal can be on, so this loop can run two to five
                    // passes.
                    boolean rerun = true;
                    while(rerun == true) {
                        this.negativeCount = 0;
                        if(this.adaptivePedestal == false) {
                            this.needsRerun = true;
                        }
                        // CurveCorrectionWorker also gets the scaling flag and the factors, which
                        // may be null when scaling is off.
                        CurveCorrectionWorker[] calibrationTasks = new CurveCorrectionWorker[threadCount];
                        for(int i = 0; i < threadCount; i++) {
                            calibrationTasks[i] = new CurveCorrectionWorker(this, stripY0Y1[i][0], stripY0Y1[i][1], this.scaleDarkFrames, scaleFactors);
                            TalbeVik.executorService.submit(calibrationTasks[i]);
                        }
                        for(int i = 0; i < threadCount; i++) {
                            while(!calibrationTasks[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch(InterruptedException ignore) {
                                    if(calibrationTasks != null) {
                                        for(int j = 0; j < threadCount; j++) {
                                            if(calibrationTasks[j] != null) {
                                                if(!calibrationTasks[j].isDone()) {
                                                    calibrationTasks[j].cancel(true);
                                                }
                                                calibrationTasks[j] = null;
                                            }
                                        }
                                        calibrationTasks = null;
                                    }
                                    return null;
                                }
                                if(i == 0) {
                                    this.setProgress(25 + (int) (calibrationTasks[i].getProgress() * 0.7));
                                }
                            }
                            try {
                                calibrationTasks[i].get();
                                calibrationTasks[i] = null;
                            } catch(InterruptedException most_likely_cancelled) {
                                this.cancel(true);
                            } catch(ExecutionException from_get) {
                                this.cancel(true);
                            } catch(CancellationException most_likely) { 
                                this.cancel(true);
                            }

                            if(this.isCancelled()) {
                                if(calibrationTasks != null) {
                                    for(int j = 0; j < threadCount; j++) {
                                        if(calibrationTasks[j] != null) {
                                            if(!calibrationTasks[j].isDone()) {
                                                calibrationTasks[j].cancel(true);
                                            }
                                            calibrationTasks[j] = null;
                                        }
                                    }
                                    calibrationTasks = null;
                                }
                                return null;
                            }
                        }
                        
                        calibrationTasks = null;

                        // Same pedestal rule as the other branches: more than 100 clipped
                        // negatives and fewer than three raises mean another pass at a higher
                        // pedestal.
                        if(this.adaptivePedestal == true) {
                            if((this.pedestalRaises < 3) && (this.negativeCount > 100)) {
                                this.pedestalRaises++;
                                double[] darkSigmas = (double[]) this.masterDark[40];
                                int darkSigmaCount = darkSigmas.length;
                                if(darkSigmaCount == 1) {
                                    pedestal += 8 * darkSigmas[0];
                                } else if(darkSigmaCount == 3) {
                                    pedestal += 8 * darkSigmas[1];
                                } else if(darkSigmaCount == 4) {
                                    pedestal += 8 * (darkSigmas[1] + darkSigmas[2]) / 2.0;
                                }
                                StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestal, 10));
                                if(this.pedestalRaises == 3) {
                                    this.needsRerun = true;
                                }
                                rerun = true;
                            } else {
                                if(this.needsRerun == false) {
                                    this.needsRerun = true;
                                    rerun = true;
                                } else {
                                    rerun = false;
                                }
                            }
                        } else {
                            rerun = false; 
                        }
                    }
                } else { // flatFile is not null
                    // Bias, dark and flat: the level is stored in slot 23 before the factors are
                    // settled and the passes start.
                    this.lightLevel = ImageNormalizer.measureLevel(this.lightFrame);
                    
                    this.lightFrame[23] = this.lightLevel;
                    
                    // Same factor choice as without a flat: the preset, else a fit when scaling is
                    // on.
                    double[] scaleFactors = this.presetScaleFactors;
                    this.darkScaleFactors = this.presetScaleFactors;

                    if(this.scaleDarkFrames == true && this.presetScaleFactors == null) {
                        double[] biasGaussSigmas = (double[]) this.masterBias[39];
                        double[] darkGaussModes = (double[]) this.masterDark[39];
                        double[] darkGaussOffSets = (double[]) this.masterDark[41];
                        double darkShadowsClipping = (double) this.masterDark[18];
                        double darkHighlightClipping = (double) this.masterDark[17];
                        // The same fit, with shadows clipping paired with scaleMin and highlight
                        // clipping with scaleMax.
                        DarkScaleFitter dsFitter = new DarkScaleFitter(this, biasGaussSigmas, darkGaussModes, darkGaussOffSets, darkShadowsClipping, this.scaleMin, darkHighlightClipping, this.scaleMax);
                        TalbeVik.executorService.submit(dsFitter);
                        while(!dsFitter.isDone()) {
                            try {
                                Thread.sleep(50);
                            } catch(InterruptedException ignore) {
                                if(dsFitter != null) {
                                    if(!dsFitter.isDone()) {
                                        dsFitter.cancel(true);
                                    }
                                    dsFitter = null;
                                }
                                return null;
                            }
                        }
                        try {
                            // On failure scaleFactors stays at the preset value and this worker is
                            // cancelled.
                            scaleFactors = (double[]) dsFitter.get();
                        } catch(InterruptedException most_likely_cancelled) {
                            this.cancel(true);
                        } catch(ExecutionException from_get) {
                            this.cancel(true);
                        } catch(CancellationException most_likely) { 
                            this.cancel(true);
                        }
                        dsFitter = null;
                        this.darkScaleFactors = scaleFactors;
                    }
                    boolean rerun = true;
                    while(rerun == true) {
                        this.negativeCount = 0;
                        if(this.adaptivePedestal == false) {
                            this.needsRerun = true;
                        }
                        // CurveWeightedWorker gets the scaling flag and the chosen factors for
                        // every strip.
                        CurveWeightedWorker[] calibrationTasks = new CurveWeightedWorker[threadCount];
                        for(int i = 0; i < threadCount; i++) {
                            calibrationTasks[i] = new CurveWeightedWorker(this, stripY0Y1[i][0], stripY0Y1[i][1], this.scaleDarkFrames, scaleFactors);
                            TalbeVik.executorService.submit(calibrationTasks[i]);
                        }
                        for(int i = 0; i < threadCount; i++) {
                            while(!calibrationTasks[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch(InterruptedException ignore) {
                                    if(calibrationTasks != null) {
                                        for(int j = 0; j < threadCount; j++) {
                                            if(calibrationTasks[j] != null) {
                                                if(!calibrationTasks[j].isDone()) {
                                                    calibrationTasks[j].cancel(true);
                                                }
                                                calibrationTasks[j] = null;
                                            }
                                        }
                                        calibrationTasks = null;
                                    }
                                    return null;
                                }
                                
                                if(i == 0) {
                                    this.setProgress(25 + (int) (calibrationTasks[i].getProgress() * 0.7));
                                }
                            }
                            try {
                                calibrationTasks[i].get();
                                calibrationTasks[i] = null;
                            } catch(InterruptedException most_likely_cancelled) {
                                this.cancel(true);
                            } catch(ExecutionException from_get) {
                                this.cancel(true);
                            } catch(CancellationException most_likely) { 
                                this.cancel(true);
                            }

                            if(this.isCancelled()) {
                                if(calibrationTasks != null) {
                                    for(int j = 0; j < threadCount; j++) {
                                        if(calibrationTasks[j] != null) {
                                            if(!calibrationTasks[j].isDone()) {
                                                calibrationTasks[j].cancel(true);
                                            }
                                            calibrationTasks[j] = null;
                                        }
                                    }
                                    calibrationTasks = null;
                                }
                                return null;
                            }
                        }
                        
                        calibrationTasks = null;

                        // The raise reads masterDark slot 40, which the dark analysis fills
                        // whenever the adaptive pedestal is on.
                        if(this.adaptivePedestal == true) {
                            if((this.pedestalRaises < 3) && (this.negativeCount > 100)) {
                                this.pedestalRaises++;
                                double[] darkSigmas = (double[]) this.masterDark[40];
                                int darkSigmaCount = darkSigmas.length;
                                if(darkSigmaCount == 1) {
                                    pedestal += 8 * darkSigmas[0];
                                } else if(darkSigmaCount == 3) {
                                    pedestal += 8 * darkSigmas[1];
                                } else if(darkSigmaCount == 4) {
                                    pedestal += 8 * (darkSigmas[1] + darkSigmas[2]) / 2.0;
                                }
                                StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestal, 10));
                                if(this.pedestalRaises == 3) {
                                    this.needsRerun = true;
                                }
                                rerun = true;
                            } else {
                                if(this.needsRerun == false) {
                                    this.needsRerun = true;
                                    rerun = true;
                                } else {
                                    rerun = false;
                                }
                            }
                        } else {
                            rerun = false; 
                        }
                    }
                    // The cached flat keeps its normalization; only this run's reference is
                    // cleared.
                    this.flatNormalization = null;                    
                }
            }
        } else { // biasFile is null
            // No bias from here on.
            if(this.darkFile != null) {
                if(this.flatFile == null) {
                    // Dark only; the adaptive pedestal may be on, so several passes can run.
                    boolean rerun = true;
                    while(rerun == true) {
                        this.negativeCount = 0;
                        if(this.adaptivePedestal == false) {
                            this.needsRerun = true;
                        }
                        // Without biasFile the dark is processed by this worker type. The flat
                        // variants below use their own worker types.
                        ComplementSubtractWorker[] calibrationTasks = new ComplementSubtractWorker[threadCount];
                        for(int i = 0; i < threadCount; i++) {
                            calibrationTasks[i] = new ComplementSubtractWorker(this, stripY0Y1[i][0], stripY0Y1[i][1]);
                            TalbeVik.executorService.submit(calibrationTasks[i]);
                        }
                        for(int i = 0; i < threadCount; i++) {
                            while(!calibrationTasks[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch(InterruptedException ignore) {
                                    if(calibrationTasks != null) {
                                        for(int j = 0; j < threadCount; j++) {
                                            if(calibrationTasks[j] != null) {
                                                if(!calibrationTasks[j].isDone()) {
                                                    calibrationTasks[j].cancel(true);
                                                }
                                                calibrationTasks[j] = null;
                                            }
                                        }
                                        calibrationTasks = null;
                                    }
                                    return null;
                                }
                                if(i == 0) {
                                    this.setProgress(25 + (int) (calibrationTasks[i].getProgress() * 0.7));
                                }
                            }
                            try {
                                calibrationTasks[i].get();
                                calibrationTasks[i] = null;
                            } catch(InterruptedException most_likely_cancelled) {
                                this.cancel(true);
                            } catch(ExecutionException from_get) {
                                this.cancel(true);
                            } catch(CancellationException most_likely) { 
                                this.cancel(true);
                            }

                            if(this.isCancelled()) {
                                if(calibrationTasks != null) {
                                    for(int j = 0; j < threadCount; j++) {
                                        if(calibrationTasks[j] != null) {
                                            if(!calibrationTasks[j].isDone()) {
                                                calibrationTasks[j].cancel(true);
                                            }
                                            calibrationTasks[j] = null;
                                        }
                                    }
                                    calibrationTasks = null;
                                }
                                return null;
                            }
                        }
                        
                        calibrationTasks = null;  
                        
                        // Dark-only passes follow the same raise rule; sigmas again come from
                        // masterDark slot 40.
                        if(this.adaptivePedestal == true) {
                            if((this.pedestalRaises < 3) && (this.negativeCount > 100)) {
                                this.pedestalRaises++;
                                double[] darkSigmas = (double[]) this.masterDark[40];
                                int darkSigmaCount = darkSigmas.length;
                                if(darkSigmaCount == 1) {
                                    pedestal += 8 * darkSigmas[0];
                                } else if(darkSigmaCount == 3) {
                                    pedestal += 8 * darkSigmas[1];
                                } else if(darkSigmaCount == 4) {
                                    pedestal += 8 * (darkSigmas[1] + darkSigmas[2]) / 2.0;
                                }
                                StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestal, 10));
                                if(this.pedestalRaises == 3) {
                                    this.needsRerun = true;
                                }
                                rerun = true;
                            } else {
                                if(this.needsRerun == false) {
                                    this.needsRerun = true;
                                    rerun = true;
                                } else {
                                    rerun = false;
                                }
                            }
                        } else {
                            rerun = false; 
                        }
                    }
                } else { // darkFile != null and flatFile != null
                    // Dark and flat: the level is measured and stored in slot 23 before the
                    // weighted passes.
                    this.lightLevel = ImageNormalizer.measureLevel(this.lightFrame);
                    this.lightFrame[23] = this.lightLevel;
                    
                    boolean rerun = true;
                    while(rerun == true) {
                        this.negativeCount = 0;
                        if(this.adaptivePedestal == false) {
                            this.needsRerun = true;
                        }
                        // WeightedComplementWorker handles each strip in this branch.
                        WeightedComplementWorker[] calibrationTasks = new WeightedComplementWorker[threadCount];
                        for(int i = 0; i < threadCount; i++) {
                            calibrationTasks[i] = new WeightedComplementWorker(this, stripY0Y1[i][0], stripY0Y1[i][1]);
                            TalbeVik.executorService.submit(calibrationTasks[i]);
                        }
                        for(int i = 0; i < threadCount; i++) {
                            while(!calibrationTasks[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch(InterruptedException ignore) {
                                    if(calibrationTasks != null) {
                                        for(int j = 0; j < threadCount; j++) {
                                            if(calibrationTasks[j] != null) {
                                                if(!calibrationTasks[j].isDone()) {
                                                    calibrationTasks[j].cancel(true);
                                                }
                                                calibrationTasks[j] = null;
                                            }
                                        }
                                        calibrationTasks = null;
                                    }
                                    return null;
                                }
                                if(i == 0) {
                                    this.setProgress(25 + (int) (calibrationTasks[i].getProgress() * 0.7));
                                }
                            }
                            try {
                                calibrationTasks[i].get();
                                calibrationTasks[i] = null;
                            } catch(InterruptedException most_likely_cancelled) {
                                this.cancel(true);
                            } catch(ExecutionException from_get) {
                                this.cancel(true);
                            } catch(CancellationException most_likely) { 
                                this.cancel(true);
                            }

                            if(this.isCancelled()) {
                                if(calibrationTasks != null) {
                                    for(int j = 0; j < threadCount; j++) {
                                        if(calibrationTasks[j] != null) {
                                            if(!calibrationTasks[j].isDone()) {
                                                calibrationTasks[j].cancel(true);
                                            }
                                            calibrationTasks[j] = null;
                                        }
                                    }
                                    calibrationTasks = null;
                                }
                                return null;
                            }
                        }
                        
                        calibrationTasks = null;
                        
                        // Same raise rule and pass limit as the other branches.
                        if(this.adaptivePedestal == true) {
                            if((this.pedestalRaises < 3) && (this.negativeCount > 100)) {
                                this.pedestalRaises++;
                                double[] darkSigmas = (double[]) this.masterDark[40];
                                int darkSigmaCount = darkSigmas.length;
                                if(darkSigmaCount == 1) {
                                    pedestal += 8 * darkSigmas[0];
                                } else if(darkSigmaCount == 3) {
                                    pedestal += 8 * darkSigmas[1];
                                } else if(darkSigmaCount == 4) {
                                    pedestal += 8 * (darkSigmas[1] + darkSigmas[2]) / 2.0;
                                }
                                StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestal, 10));
                                if(this.pedestalRaises == 3) {
                                    this.needsRerun = true;
                                }
                                rerun = true;
                            } else {
                                if(this.needsRerun == false) {
                                    this.needsRerun = true;
                                    rerun = true;
                                } else {
                                    rerun = false;
                                }
                            }
                        } else {
                            rerun = false; 
                        }
                    }
                    // Drops only this run's reference to the flat normalization.
                    this.flatNormalization = null;                    
                }
            } else { // darkFile == null
                if(this.flatFile == null) {
                    // no bias, dark or flat: nothing to calibrate here
                } else { // flatFile != null
                    // Flat only: the adaptive pedestal is always off here, so a single pass runs
                    // after the level is stored in slot 23.
                    this.lightLevel = ImageNormalizer.measureLevel(this.lightFrame);
                    this.lightFrame[23] = this.lightLevel;
                    
                    boolean rerun = true;
                    while(rerun == true) {
                        this.negativeCount = 0;
                        if(this.adaptivePedestal == false) {
                            this.needsRerun = true;
                        }
                        // FlatStripCorrector handles each strip in this branch.
                        FlatStripCorrector[] calibrationTasks = new FlatStripCorrector[threadCount];
                        for(int i = 0; i < threadCount; i++) {
                            calibrationTasks[i] = new FlatStripCorrector(this, stripY0Y1[i][0], stripY0Y1[i][1]);
                            TalbeVik.executorService.submit(calibrationTasks[i]);
                        }
                        for(int i = 0; i < threadCount; i++) {
                            while(!calibrationTasks[i].isDone()) {
                                try {
                                    Thread.sleep(50);
                                } catch(InterruptedException ignore) {
                                    if(calibrationTasks != null) {
                                        for(int j = 0; j < threadCount; j++) {
                                            if(calibrationTasks[j] != null) {
                                                if(!calibrationTasks[j].isDone()) {
                                                    calibrationTasks[j].cancel(true);
                                                }
                                                calibrationTasks[j] = null;
                                            }
                                        }
                                        calibrationTasks = null;
                                    }
                                    return null;
                                }
                                if(i == 0) {
                                    this.setProgress(25 + (int) (calibrationTasks[i].getProgress() * 0.7));
                                }
                            }
                            try {
                                calibrationTasks[i].get();
                                calibrationTasks[i] = null;
                            } catch(InterruptedException most_likely_cancelled) {
                                this.cancel(true);
                            } catch(ExecutionException from_get) {
                                this.cancel(true);
                            } catch(CancellationException most_likely) { 
                                this.cancel(true);
                            }

                            if(this.isCancelled()) {
                                if(calibrationTasks != null) {
                                    for(int j = 0; j < threadCount; j++) {
                                        if(calibrationTasks[j] != null) {
                                            if(!calibrationTasks[j].isDone()) {
                                                calibrationTasks[j].cancel(true);
                                            }
                                            calibrationTasks[j] = null;
                                        }
                                    }
                                    calibrationTasks = null;
                                }
                                return null;
                            }
                        }
                        
                        calibrationTasks = null;
                        
                        // Never true in this branch, since no dark was given; the loop ends after
                        // one pass.
                        if(this.adaptivePedestal == true) {
                            if((this.pedestalRaises < 3) && (this.negativeCount > 100)) {
                                this.pedestalRaises++;
                                double[] darkSigmas = (double[]) this.masterDark[40];
                                int darkSigmaCount = darkSigmas.length;
                                if(darkSigmaCount == 1) {
                                    pedestal += 8 * darkSigmas[0];
                                } else if(darkSigmaCount == 3) {
                                    pedestal += 8 * darkSigmas[1];
                                } else if(darkSigmaCount == 4) {
                                    pedestal += 8 * (darkSigmas[1] + darkSigmas[2]) / 2.0;
                                }
                                StatusLog.log("2) CALIBRATE: Adaptive Data Pedestal raised to: " + NumberFormatter.format(pedestal, 10));
                                if(this.pedestalRaises == 3) {
                                    this.needsRerun = true;
                                }
                                rerun = true;
                            } else {
                                if(this.needsRerun == false) {
                                    this.needsRerun = true;
                                    rerun = true;
                                } else {
                                    rerun = false;
                                }
                            }
                        } else {
                            rerun = false; 
                        }
                    }
                    this.flatNormalization = null;                    
                }
            }
        }

        // Bad pixel stage, run after the strip passes on the already calibrated light.
        if(this.badPixelMapFile != null) {
            
            // Band 0 of the map, one int per pixel, row by row over the full image.
            this.pixelSamples = new int[pixelCount];  
            
            ((BufferedImage) this.badPixelMap[1]).getRaster().getSamples(0, 0, imageWidth, imageHeight, 0, this.pixelSamples);

            // With sigma 12, kernelSize is ceil(24) = 24, raised to 25 below, so kernelOffset and
            // kernelRadius are both 12.
            this.blurSigma = 12; 
            this.kernelSize = (int) Math.ceil(this.blurSigma * 2);

            // Makes the size odd, so that (kernelSize - 1) / 2 below is exact: 25 gives 12.
            if((this.kernelSize & 0x0001) == 0) {
                this.kernelSize = this.kernelSize + 1;
            }

            this.kernelOffset = (this.kernelSize - 1) / 2;

            this.kernelRadius = (this.kernelSize - 1) / 2;

            // Must follow the kernelOffset assignment, since buildKernel sizes the array from it.
            buildKernel(this.blurSigma);
            
            if(this.isCancelled()) {
                return null;
            }

            // Blur runs per light band when the map has the same band count or only one; for any
            // other count no blur happens. Both branches read only band 0 of the map, so every
            // light band is paired with it.
            if(this.calibrationBandCount == this.bandCount) {
                for(int band = 0; band < bandCount; band++) {

                    // A fresh array per band, reachable by the workers through this instance and
                    // written back to the same band after all strips finish.
                    this.channelSamples = new double[pixelCount];
                    
                    ((BufferedImage) this.lightFrame[1]).getRaster().getSamples(0, 0, imageWidth, imageHeight, band, this.channelSamples);                    
                                            
                    // One ChannelBlurWorker per strip, using the same row ranges as the
                    // calibration passes.
                    ChannelBlurWorker[] channelBlurWorkerArray = new ChannelBlurWorker[threadCount];

                    for(int i = 0; i < threadCount; i++) {
                        channelBlurWorkerArray[i] = new ChannelBlurWorker(this, stripY0Y1[i][0], stripY0Y1[i][1]);
                        TalbeVik.executorService.submit(channelBlurWorkerArray[i]);
                    }

                    for(int i = 0; i < threadCount; i++) {
                        while(!channelBlurWorkerArray[i].isDone()) {
                            try {
                                Thread.sleep(50);
                            } catch(InterruptedException ignore) {
                                if(channelBlurWorkerArray != null) {
                                    for(int j = 0; j < threadCount; j++) {
                                        if(channelBlurWorkerArray[j] != null) {
                                            if(!channelBlurWorkerArray[j].isDone()) {
                                                channelBlurWorkerArray[j].cancel(true);
                                            }
                                            channelBlurWorkerArray[j] = null;
                                        }
                                    }
                                    channelBlurWorkerArray = null;
                                }
                                return null;
                            }
                            if(i == 0) {
                                // Blends the band index and task 0's progress: with 3 bands, band
                                // 1 at progress 50 gives 25 + (int)(0.233 + 23.33) = 48; band 2 at
                                // progress 100 gives 95.
                                this.setProgress(25 + (int) (((double) band / bandCount) * 0.7 + (channelBlurWorkerArray[i].getProgress() * ((band + 1.0) / bandCount)) * 0.7));
                            }
                        }
                        try {
                            channelBlurWorkerArray[i].get();
                            channelBlurWorkerArray[i] = null;
                        } catch(InterruptedException most_likely_cancelled) {
                            this.cancel(true);
                        } catch(ExecutionException from_get) {
                            this.cancel(true);
                        } catch(CancellationException most_likely) { 
                            this.cancel(true);
                        }

                        if(this.isCancelled()) {
                            if(channelBlurWorkerArray != null) {
                                for(int j = 0; j < threadCount; j++) {
                                    if(channelBlurWorkerArray[j] != null) {
                                        if(!channelBlurWorkerArray[j].isDone()) {
                                            channelBlurWorkerArray[j].cancel(true);
                                        }
                                        channelBlurWorkerArray[j] = null;
                                    }
                                }
                                channelBlurWorkerArray = null;
                            }
                            return null;
                        }
                    }
                    
                    channelBlurWorkerArray = null;

                    ((BufferedImage) this.lightFrame[1]).getRaster().setSamples(0, 0, imageWidth, imageHeight, band, this.channelSamples);
                    
                    // Released so the next band gets its own array.
                    this.channelSamples = null;
                }
            }  else if(this.calibrationBandCount == 1) {
                // Single-band map: identical steps, each light band again paired with the map's
                // band 0.
                for(int band = 0; band < bandCount; band++) {
                    this.channelSamples = new double[pixelCount];
                    ((BufferedImage) this.lightFrame[1]).getRaster().getSamples(0, 0, imageWidth, imageHeight, band, this.channelSamples);
                    
                    ChannelBlurWorker[] channelBlurWorkerArray = new ChannelBlurWorker[threadCount];

                    for(int i = 0; i < threadCount; i++) {
                        channelBlurWorkerArray[i] = new ChannelBlurWorker(this, stripY0Y1[i][0], stripY0Y1[i][1]);
                        TalbeVik.executorService.submit(channelBlurWorkerArray[i]);
                    }

                    for(int i = 0; i < threadCount; i++) {
                        while(!channelBlurWorkerArray[i].isDone()) {
                            try {
                                Thread.sleep(50);
                            } catch(InterruptedException ignore) {
                                if(channelBlurWorkerArray != null) {
                                    for(int j = 0; j < threadCount; j++) {
                                        if(channelBlurWorkerArray[j] != null) {
                                            if(!channelBlurWorkerArray[j].isDone()) {
                                                channelBlurWorkerArray[j].cancel(true);
                                            }
                                            channelBlurWorkerArray[j] = null;
                                        }
                                    }
                                    channelBlurWorkerArray = null;
                                }
                                return null;
                            }
                            if(i == 0) {
                                // Same progress formula as the matching-band branch above.
                                this.setProgress(25 + (int) (((double) band / bandCount) * 0.7 + (channelBlurWorkerArray[i].getProgress() * ((band + 1.0) / bandCount)) * 0.7));
                            }
                        }
                        try {
                            channelBlurWorkerArray[i].get();
                            channelBlurWorkerArray[i] = null;
                        } catch(InterruptedException most_likely_cancelled) {
                            this.cancel(true);
                        } catch(ExecutionException from_get) {
                            this.cancel(true);
                        } catch(CancellationException most_likely) { 
                            this.cancel(true);
                        }

                        if(this.isCancelled()) {
                            if(channelBlurWorkerArray != null) {
                                for(int j = 0; j < threadCount; j++) {
                                    if(channelBlurWorkerArray[j] != null) {
                                        if(!channelBlurWorkerArray[j].isDone()) {
                                            channelBlurWorkerArray[j].cancel(true);
                                        }
                                        channelBlurWorkerArray[j] = null;
                                    }
                                }
                                channelBlurWorkerArray = null;
                            }
                            return null;
                        }
                    }
                    
                    channelBlurWorkerArray = null;

                    ((BufferedImage) this.lightFrame[1]).getRaster().setSamples(0, 0, imageWidth, imageHeight, band, this.channelSamples);
                    
                    this.channelSamples = null;
                }
            }

            // Frees the blur buffers and kernel; the cached map itself stays in the static field.
            this.channelSamples = null; 
            this.pixelSamples = null;
            this.kernel = null;                
        }
        
        stripY0Y1 = null;
        
        frameList = null;

        // The result is in the frame objects, not in the return value.
        return null;
    }

    /**
     * Runs after the background work ends, on the Swing event thread. get surfaces a failure of
     * calibrate, which is reported, while interruption and cancellation are ignored. Only this
     * instance's references are dropped; the static masters and their last-file keys stay cached
     * for later frames.
     */
    @Override
    public void done() {
        try {
            get();
        } catch(InterruptedException most_likely_cancelled) {
        } catch(ExecutionException from_get) {
            ErrorReporter.report(from_get, new String("LightFrameCalibration"));
        } catch(CancellationException most_likely) { 
            
        }
        
        this.lightFrame = null;
        
        this.biasFile = null;
        
        this.biasName = null;
        
        this.darkFile = null;
        
        this.darkName = null;
        
        this.flatFile = null;
        
        this.flatName = null;
        
        this.badPixelMapFile = null;
        
        this.badPixelMapName = null;
        
        this.pixelSamples = null;
        
        this.channelSamples = null;
        
        this.kernel = null;
    }

    /**
     * The bounds are strict, so the crop border itself is not counted: with cropLeft 100 and
     * innerRight 5950, x from 101 to 5949 counts. NaN fails both comparisons and is returned
     * unchanged; a value equal to clamp is kept.
     */
    final double clampValue(double channelValue, double clamp, boolean darkModeCalibration, int x, int y) {
        // clamps to 0..clamp; negative values inside the cropped area are counted for the adaptive pedestal
        
        if(channelValue < 0.0) {
            channelValue = 0.0;
            // Counting happens only when the caller passes darkModeCalibration true; otherwise
            // negatives are clipped to 0 without being counted.
            if(darkModeCalibration == true) {
                boolean clippedWeight = false;
                if(x > cropLeft) {
                    if(x < innerRight) {
                        if(y > cropTop) {
                            if(y < innerBottom) {
                                clippedWeight = true;
                            }
                        }
                    }
                }
                if(clippedWeight == true) {
                    negativeCount++;
                }
            }
        } else if(channelValue > clamp) {
            channelValue = clamp;
        }
        return channelValue;
    }
    
    /**
     * Fills a tent sampled every 1/1000 pixel from -kernelOffset to +kernelOffset, weight
     * halfWidth - |d| inside halfWidth and 0 outside. With offset 12 and halfWidth 12 the array
     * has ceil(2 × 12 × 1000 + 1) = 24001 entries, peaking at 12.0 at index 12000 and reaching 0
     * at both ends; the weights are not normalized.
     */
    private void buildKernel(double halfWidth) {
        this.kernelSamplesPerPixel = 1000.0;
        kernel = new double[(int) Math.ceil((2.0 * kernelOffset * kernelSamplesPerPixel) + 1.0)];

        for(int i = 0; i < kernel.length; i++) {
            // Index i maps to distance -kernelOffset + i / 1000; i = 12500 gives 0.5 and a weight
            // of 11.5.
            double kernelDistance = -kernelOffset + (i / kernelSamplesPerPixel);   
            if(Math.abs(kernelDistance) < halfWidth) {
                kernel[i] = halfWidth - Math.abs(kernelDistance);
            } else {
                kernel[i] = 0.0;
            }
        }
    }

    /**
     * SwingWorker entry point on the background thread; delegates to calibrate, whose null becomes
     * the result.
     */
    @Override
    protected Object doInBackground() {
        return calibrate();
    }
}
