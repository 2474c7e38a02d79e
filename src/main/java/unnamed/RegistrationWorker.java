/*
 * Computes registration descriptors for a set of frames off the Swing event thread, in one of two
 * passes chosen by qualityMode. The quality pass builds per-shape quality descriptors. The
 * alignment pass takes those back as shapeDescriptors and returns the alignment descriptors of one
 * chosen shape. computeDescriptors submits each RegistrationEngine stage task to a single-thread
 * executor, polls it every 100 ms and rescales its progress into this worker's 0–100 progress,
 * which propertyChange copies to TalbeVik.mainProgressBar. done() and the finally block of
 * doInBackground cancel any stage still referenced and drop the inputs.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose doInBackground yields an Object[] or null; the class also implements
 * PropertyChangeListener so it can receive its own progress events.
 */
public class RegistrationWorker extends SwingWorker implements PropertyChangeListener{

    /**
     * Passed to every engine and stage task; set to null after the descriptors are built and again
     * in done().
     */
    private Object[] frames;
    private boolean qualityMode;
    /**
     * Alignment-pass input, the array the quality pass returned: for a single shape, element 0 is
     * that shape's descriptor array; for "auto", elements 0, 1 and 2 hold the triangle,
     * quadrilateral and pentagon arrays.
     */
    private Object[] shapeDescriptors;
    /**
     * Stage now running on the executor, kept in a field so done() and the finally block of
     * doInBackground can cancel it; set back to null once its result has been read.
     */
    private RegistrationEngine.QualityDescriptorTask qualityDescriptorsTask;
    private RegistrationEngine.AlignmentDescriptorTask alignmentDescriptorTask;
    private boolean fullScan;
    private boolean keepScale;
    /**
     * In the quality pass strict and scaleFactors go to the engine constructor; in the alignment
     * pass the constructor gets false and null and these values go to prepare() instead.
     */
    private boolean strict;
    private double[] scaleFactors;
    private boolean mirror;
    private String outputPath;
    private String outputName;
    private String shapeType;
    private float tolerance;
    private int sampleCount;
    private int windowSize;
    private String configName;
    /**
     * Created at the start of each computeDescriptors call; one thread means the stages run
     * strictly one after another. Set to null after shutdown.
     */
    private ExecutorService executor;

    /**
     * Only stores the arguments; no work starts until the worker is executed.
     */
    public RegistrationWorker(Object[] frames,boolean qualityMode,Object[] shapeDescriptors,
                              boolean fullScan,boolean keepScale,boolean strict,double[] scaleFactors,
                              boolean mirror,String outputPath,String outputName,
                              String shapeType,float tolerance,int sampleCount,int windowSize,String configName){
        this.frames = frames;
        this.qualityMode = qualityMode;
        this.shapeDescriptors = shapeDescriptors;
        this.fullScan = fullScan;
        this.keepScale = keepScale;
        this.strict = strict;
        this.scaleFactors = scaleFactors;
        this.mirror = mirror;
        this.outputPath = outputPath;
        this.outputName = outputName;
        this.shapeType = shapeType;
        this.tolerance = tolerance;
        this.sampleCount = sampleCount;
        this.windowSize = windowSize;
        this.configName = configName;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt){
        // Acts only on the events that setProgress fires; SwingWorker delivers property changes on
        // the event thread, so the bar can be set directly here.
        if("progress" == evt.getPropertyName()){
            TalbeVik.mainProgressBar.setValue((Integer)evt.getNewValue());
        }
    }

    /**
     * Runs on the worker thread. Quality mode returns an Object[1] for one shape or an Object[3]
     * for "auto"; alignment mode returns one shape's descriptor array. It returns null when the
     * worker is cancelled, when a sleep is interrupted, or when shapeType is none of the four
     * accepted values.
     */
    protected Object[] computeDescriptors(){
        // Cancelled before starting: no executor exists yet, so the finally block in
        // doInBackground has nothing to shut down.
        if(isCancelled())return null;

        //update registration progressbar
        setProgress(1);
        executor = Executors.newSingleThreadExecutor();

        //create quality descriptors
        if(qualityMode){
            Object[] qualityDescriptors = null;
            // The non-short-circuit | evaluates all three equals calls; a null shapeType throws
            // NullPointerException here.
            if(shapeType.equals("triangles") | shapeType.equals("quadrilaterals") | shapeType.equals("pentagons")){
                //create registration engine
                RegistrationEngine regEngine = new RegistrationEngine(fullScan,keepScale,strict,scaleFactors,tolerance,sampleCount,windowSize,configName);
                if(isCancelled())return null;
                //update registration progressbar
                setProgress(10);
                // Inner-class task bound to regEngine; as a SwingWorker it is a Runnable the
                // executor can run, and its isDone, getProgress and get are used below.
                qualityDescriptorsTask = regEngine.new QualityDescriptorTask(frames,shapeType);
                executor.submit(qualityDescriptorsTask);
                while(!qualityDescriptorsTask.isDone()){
                    //update registration progressbar
                    try{
                        // Polls every 100 ms. cancel(true) on this worker interrupts the sleep, so
                        // the method returns at once while the inner task keeps running until
                        // done() or the end of doInBackground() cancels it.
                        Thread.sleep(100);
                    }catch(InterruptedException ex){
                        return null;
                    }
                    // Maps stage progress 0–100 onto 10–99: stage progress 50 shows
                    // (int)(50*0.89+10) = 54, and 100 gives 99. This keeps setProgress inside its
                    // allowed 0–100 and leaves 100 for the end of the run.
                    setProgress((int)(qualityDescriptorsTask.getProgress() * 0.89 + 10));
                }
                qualityDescriptors = new Object[1];
                try{
                    // Interrupted and cancelled results are swallowed and an ExecutionException is
                    // only reported, so in each of these cases element 0 stays null and the check
                    // below ends the run.
                    qualityDescriptors[0] = qualityDescriptorsTask.get();
                }catch(InterruptedException ex){
                }catch(ExecutionException ex){
                    ErrorReporter.report(ex,new String("CreateQualityRegistrationDescriptorsTask"));
                }catch(CancellationException ex){
                }
                // A null result sets descriptorsFailed and cancels this worker; cancel(true) also
                // interrupts this same thread, and the isCancelled check right after makes the
                // method return null.
                if(qualityDescriptors[0] == null){
                    cancel(true);
                    ProcessingState.descriptorsFailed = true;
                }
                if(isCancelled()){
                    return null;
                }
                // Clearing the field after a normal finish leaves the finally block no stage to
                // cancel.
                qualityDescriptorsTask = null;
                regEngine = null;
            }else if(shapeType.equals("auto")){//all shapes mode
                qualityDescriptors = new Object[3];
                //use triangles first
                //create registration engine
                RegistrationEngine regEngine = new RegistrationEngine(fullScan,keepScale,strict,scaleFactors,tolerance,sampleCount,windowSize,configName);
                if(isCancelled()){
                    return null;
                }
                //update registration progressbar
                setProgress(10);
                qualityDescriptorsTask = regEngine.new QualityDescriptorTask(frames,"triangles");
                executor.submit(qualityDescriptorsTask);
                while(!qualityDescriptorsTask.isDone()){
                    //update registration progressbar
                    try{
                        Thread.sleep(100);
                    }catch(InterruptedException ex){
                        return null;
                    }
                    // Triangles fill 10–40 of the bar.
                    setProgress((int)(qualityDescriptorsTask.getProgress() * 0.3 + 10));
                }
                try{
                    qualityDescriptors[0] = qualityDescriptorsTask.get();
                }catch(InterruptedException ex){
                }catch(ExecutionException ex){
                    ErrorReporter.report(ex,new String("CreateQualityRegistrationDescriptorsTask"));
                }catch(CancellationException ex){
                }
                qualityDescriptorsTask = null;
                regEngine = null;
                // One shape failing stops the whole auto run; the later shapes are not built.
                if(qualityDescriptors[0] == null){
                    cancel(true);
                    ProcessingState.descriptorsFailed = true;
                }
                if(isCancelled()){
                    return null;
                }

                //use quads second
                //create registration engine
                regEngine = new RegistrationEngine(fullScan,keepScale,strict,scaleFactors,tolerance,sampleCount,windowSize,configName);
                if(isCancelled()){
                    return null;
                }
                qualityDescriptorsTask = regEngine.new QualityDescriptorTask(frames,"quadrilaterals");
                executor.submit(qualityDescriptorsTask);
                while(!qualityDescriptorsTask.isDone()){
                    //update registration progressbar
                    try{
                        Thread.sleep(100);
                    }catch(InterruptedException ex){
                        return null;
                    }
                    // Quadrilaterals fill 40–70: stage progress 50 shows (int)(50*0.3+40) = 55.
                    setProgress((int)(qualityDescriptorsTask.getProgress() * 0.3 + 40));
                }
                try{
                    qualityDescriptors[1] = qualityDescriptorsTask.get();
                }catch(InterruptedException ex){
                }catch(ExecutionException ex){
                    ErrorReporter.report(ex,new String("CreateQualityRegistrationDescriptorsTask"));
                }catch(CancellationException ex){
                }
                qualityDescriptorsTask = null;
                if(qualityDescriptors[1] == null){
                    cancel(true);
                    ProcessingState.descriptorsFailed = true;
                }
                if(isCancelled()){
                    return null;
                }
                regEngine = null;

                //use pentagons last
                //create registration engine
                regEngine = new RegistrationEngine(fullScan,keepScale,strict,scaleFactors,tolerance,sampleCount,windowSize,configName);
                if(isCancelled()){
                    return null;
                }
                qualityDescriptorsTask = regEngine.new QualityDescriptorTask(frames,"pentagons");
                executor.submit(qualityDescriptorsTask);
                while(!qualityDescriptorsTask.isDone()){
                    //update registration progressbar
                    try{
                        Thread.sleep(100);
                    }catch(InterruptedException ex){
                        return null;
                    }
                    // The factor 0.29 makes stage progress 100 end at 99, so only the line below
                    // ever sets 100.
                    setProgress((int)(qualityDescriptorsTask.getProgress() * 0.29 + 70));
                }
                try{
                    qualityDescriptors[2] = qualityDescriptorsTask.get();
                }catch(InterruptedException ex){
                }catch(ExecutionException ex){
                    ErrorReporter.report(ex,new String("CreateQualityRegistrationDescriptorsTask"));
                }catch(CancellationException ex){
                }
                qualityDescriptorsTask = null;
                if(qualityDescriptors[2] == null){
                    cancel(true);
                    ProcessingState.descriptorsFailed = true;
                }
                if(isCancelled()){
                    return null;
                }
                regEngine = null;
            }

            // Also reached for an unrecognised shapeType; qualityDescriptors is then still null,
            // and null is returned after progress 100.
            frames = null;

            if(isCancelled()){
                return null;
            }
            //update registration progressbar
            setProgress(100);
            // The quality pass returns here, so none of the alignment code below runs in quality
            // mode.
            executor.shutdown();
            executor = null;
            return qualityDescriptors;

        }

        //create alignment descriptors
        Object[] alignmentDescriptors = null;
        // Alignment pass: shapeDescriptors must hold the quality-pass output for the same
        // shapeType.
        Object[][] descriptors = null;
        if(shapeType.equals("triangles") | shapeType.equals("quadrilaterals") | shapeType.equals("pentagons")){
            // Only element 0 of the single shape's quality array is checked for null.
            Object[] qualityDescriptors = (Object[])shapeDescriptors[0];
            if(qualityDescriptors[0] == null){
                cancel(true);
                ProcessingState.descriptorsFailed = true;
            }
            if(isCancelled()){
                return null;
            }
            //create registration engine
            RegistrationEngine regEngine = new RegistrationEngine(fullScan,keepScale,false,null,tolerance,sampleCount,windowSize,configName);

            if(isCancelled()){
                return null;
            }
            //update registration progressbar
            setProgress(5);
            // Here strict and scaleFactors reach the engine through prepare(); the constructor
            // above was given false and null.
            regEngine.prepare(frames,qualityDescriptors,strict,scaleFactors,outputPath,outputName);

            // The quality descriptors are not read again on this path once prepare() has them.
            shapeDescriptors = null;
            qualityDescriptors = null;
            if(isCancelled()){
                return null;
            }
            // Stays false if get() fails, so an interrupted, cancelled or failed stage leads to
            // the fallback descriptors rather than to cancelling the worker.
            boolean aligned = false;
            alignmentDescriptorTask = regEngine.new AlignmentDescriptorTask(frames,mirror,shapeType);
            executor.submit(alignmentDescriptorTask);
            while(!alignmentDescriptorTask.isDone()){
                //update registration progressbar
                try{
                    Thread.sleep(100);
                }catch(InterruptedException ex){
                    return null;
                }
                // After prepare() the bar sits at 5; the stage then maps onto 10–99 as in the
                // quality pass.
                setProgress((int)(alignmentDescriptorTask.getProgress() * 0.89 + 10));
            }
            try{
                aligned = alignmentDescriptorTask.get();
            }catch(InterruptedException ex){
            }catch(ExecutionException ex){
                ErrorReporter.report(ex,new String("CreateRegistrationDescriptorsOfAlignmentTask"));
            }catch(CancellationException ex){
            }
            alignmentDescriptorTask = null;
            if(isCancelled()){
                return null;
            }
            descriptors = new Object[1][];
            // Both branches take their array from the engine before release(); the engine is not
            // used after release.
            if(!aligned){
                descriptors[0] = regEngine.getFallbackDescriptors();
                regEngine.release();
                if(isCancelled()){
                    return null;
                }
                //update registration progressbar
                setProgress(100);
                // Shut down and set to null here, so the null check at the end of the method skips
                // it.
                executor.shutdown();
                executor = null;
            }else{
                descriptors[0] = regEngine.getAlignmentDescriptors();
                regEngine.release();

                if(isCancelled()){
                    return null;
                }
                //update registration progressbar
                setProgress(100);
                executor.shutdown();
                executor = null;
            }
            alignmentDescriptors = descriptors[0];
            descriptors = null;
        }else if(shapeType.equals("auto")){//all shapes mode
            // Tries pentagons, then quadrilaterals, then triangles, stopping at the first shape
            // that aligns with a score of at least 64 at index 11. Results go to descriptors[0]
            // pentagons, [1] quadrilaterals and [2] triangles, the reverse of the shapeDescriptors
            // order.
            descriptors = new Object[3][];
            //use pentagons first
            Object[] qualityDescriptors = (Object[])shapeDescriptors[2];
            // Each element of the pentagon array must be non-null; the quadrilateral and triangle
            // arrays read later get no such check.
            for(int i = 0;i < qualityDescriptors.length;i++){
                if(qualityDescriptors[i] == null){
                    cancel(true);
                    ProcessingState.descriptorsFailed = true;
                }
                if(isCancelled()){
                    return null;
                }
            }
            //create registration engine
            RegistrationEngine regEngine = new RegistrationEngine(fullScan,keepScale,false,null,tolerance,sampleCount,windowSize,configName);
            if(isCancelled()){
                return null;
            }
            //update registration progressbar
            setProgress(5);
            regEngine.prepare(frames,qualityDescriptors,strict,scaleFactors,outputPath,outputName);

            qualityDescriptors = null;
            if(isCancelled()){
                return null;
            }
            boolean pentagonsAligned = false;
            alignmentDescriptorTask = regEngine.new AlignmentDescriptorTask(frames,mirror,"pentagons");
            executor.submit(alignmentDescriptorTask);
            while(!alignmentDescriptorTask.isDone()){
                //update registration progressbar
                try{
                    Thread.sleep(100);
                }catch(InterruptedException ex){
                    return null;
                }
                // Each shape attempt restarts the bar at 5 and runs it to 100, so in auto mode the
                // bar drops back whenever a further shape is tried.
                setProgress((int)(alignmentDescriptorTask.getProgress() * 0.89 + 10));
            }
            try{
                pentagonsAligned = alignmentDescriptorTask.get();
            }catch(InterruptedException ex){
            }catch(ExecutionException ex){
                ErrorReporter.report(ex,new String("CreateRegistrationDescriptorsOfAlignmentTask"));
            }catch(CancellationException ex){
            }
            alignmentDescriptorTask = null;
            if(isCancelled()){
                return null;
            }
            boolean useOtherShape = false;
            // A pentagon stage that did not align leaves its fallback descriptors in slot 0 and
            // always moves on to quadrilaterals.
            if(!pentagonsAligned){
                useOtherShape = true;
                descriptors[0] = regEngine.getFallbackDescriptors();
                regEngine.release();
                if(isCancelled()){
                    return null;
                }
                //update registration progressbar
                setProgress(100);
            }else{
                descriptors[0] = regEngine.getAlignmentDescriptors();
                regEngine.release();
                // Index 11 holds an Integer score. A score of 80 stops here and returns slot 0
                // below; a score of 50 keeps slot 0 but goes on to quadrilaterals.
                if(((Integer)descriptors[0][11]).intValue() < 64){
                    useOtherShape = true;
                }
                if(isCancelled()){
                    return null;
                }
                //update registration progressbar
                setProgress(100);
            }

            if(useOtherShape){//try quads
                // Quadrilateral quality descriptors from the quality pass; the same frames are
                // reused for each shape.
                qualityDescriptors = (Object[])shapeDescriptors[1];

                //create registration engine
                regEngine = new RegistrationEngine(fullScan,keepScale,false,null,tolerance,sampleCount,windowSize,configName);
                if(isCancelled()){
                    return null;
                }
                //update registration progressbar
                setProgress(5);                
                regEngine.prepare(frames,qualityDescriptors,strict,scaleFactors,outputPath,outputName);

                qualityDescriptors = null;
                if(isCancelled()){
                    return null;
                }
                boolean quadrilateralsAligned = false;
                alignmentDescriptorTask = regEngine.new AlignmentDescriptorTask(frames,mirror,"quadrilaterals");
                executor.submit(alignmentDescriptorTask);
                while(!alignmentDescriptorTask.isDone()){
                    //update registration progressbar
                    try{
                        Thread.sleep(100);
                    }catch(InterruptedException ex){
                        return null;
                    }
                    setProgress((int)(alignmentDescriptorTask.getProgress() * 0.89 + 10));
                }
                try{
                    quadrilateralsAligned = alignmentDescriptorTask.get();
                }catch(InterruptedException ex){
                }catch(ExecutionException ex){
                    ErrorReporter.report(ex,new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                }catch(CancellationException ex){
                }
                alignmentDescriptorTask = null;
                if(isCancelled()){
                    return null;
                }
                // Reset so that only the quadrilateral outcome decides whether triangles are
                // tried.
                useOtherShape = false;
                if(!quadrilateralsAligned){
                    useOtherShape = true;
                    descriptors[1] = regEngine.getFallbackDescriptors();
                    regEngine.release();
                    if(isCancelled()){
                        return null;
                    }
                    //update registration progressbar
                    setProgress(100);
                }else{
                    descriptors[1] = regEngine.getAlignmentDescriptors();
                    regEngine.release();
                    // Same threshold as for pentagons: a quadrilateral score of 70 ends the search
                    // with slot 1, and 50 leads on to triangles.
                    if(((Integer)descriptors[1][11]).intValue() < 64){
                        useOtherShape = true;
                    }
                    if(isCancelled()){
                        return null;
                    }
                    //update registration progressbar
                    setProgress(100);
                }

               // Triangles are the last attempt; slot 2 is filled whether they align or not, and
               // the choice below is made among all three slots.
               if(useOtherShape){//try triangles
                    qualityDescriptors = (Object[])shapeDescriptors[0];

                    //create registration engine
                    regEngine = new RegistrationEngine(fullScan,keepScale,false,null,tolerance,sampleCount,windowSize,configName);
                    if(isCancelled()){
                        return null;
                    }
                    //update registration progressbar
                    setProgress(5);
                    regEngine.prepare(frames,qualityDescriptors,strict,scaleFactors,outputPath,outputName);

                    qualityDescriptors = null;
                    if(isCancelled()){
                        return null;
                    }
                    boolean trianglesAligned = false;
                    alignmentDescriptorTask = regEngine.new AlignmentDescriptorTask(frames,mirror,"triangles");
                    executor.submit(alignmentDescriptorTask);
                    while(!alignmentDescriptorTask.isDone()){
                        //update registration progressbar
                        try{
                            Thread.sleep(100);
                        }catch(InterruptedException ex){
                            return null;
                        }
                        setProgress((int)(alignmentDescriptorTask.getProgress() * 0.89 + 10));
                    }
                    try{
                        trianglesAligned = alignmentDescriptorTask.get();
                    }catch(InterruptedException ex){
                    }catch(ExecutionException ex){
                        ErrorReporter.report(ex,new String("CreateRegistrationDescriptorsOfAlignmentTask"));
                    }catch(CancellationException ex){
                    }
                    alignmentDescriptorTask = null;
                    if(isCancelled()){
                        return null;
                    }
                    if(!trianglesAligned){
                        descriptors[2] = regEngine.getFallbackDescriptors();
                        regEngine.release();
                        if(isCancelled()){
                            return null;
                        }
                        //update registration progressbar
                        setProgress(100);
                    }else{
                        descriptors[2] = regEngine.getAlignmentDescriptors();
                        regEngine.release();
                        if(isCancelled()){
                            return null;
                        }
                        //update registration progressbar
                        setProgress(100);
                    }

                    // pick the shape whose descriptors succeeded with the highest value at index 11
                    if(!trianglesAligned & !quadrilateralsAligned & !pentagonsAligned | trianglesAligned & !quadrilateralsAligned & !pentagonsAligned){
                        // Since & binds tighter than |, this branch covers both cases where
                        // neither pentagons nor quadrilaterals aligned, so the triangle slot is
                        // used, even when it only holds fallback descriptors.
                        alignmentDescriptors = descriptors[2];
                        descriptors = null;
                    }else if(!trianglesAligned & quadrilateralsAligned & !pentagonsAligned){
                        alignmentDescriptors = descriptors[1];
                        descriptors = null;
                    }else if(trianglesAligned & quadrilateralsAligned & !pentagonsAligned){
                        // Only aligned results are compared by score; on a tie >= favours the
                        // shape with more sides, here quadrilaterals.
                        int triangleScore = ((Integer)descriptors[2][11]).intValue();
                        int quadScore = ((Integer)descriptors[1][11]).intValue();
                        if(quadScore >= triangleScore){
                            alignmentDescriptors = descriptors[1];
                            descriptors = null;
                        }else{
                            alignmentDescriptors = descriptors[2];
                            descriptors = null;
                        }
                    }else if(!trianglesAligned & !quadrilateralsAligned & pentagonsAligned){
                        // Reaching triangles with an aligned pentagon means its score was under
                        // 64, yet it still wins when it is the only shape that aligned.
                        alignmentDescriptors = descriptors[0];
                        descriptors = null;
                    }else if(trianglesAligned & !quadrilateralsAligned & pentagonsAligned){
                        int triangleScore = ((Integer)descriptors[2][11]).intValue();
                        int pentagonScore = ((Integer)descriptors[0][11]).intValue();
                        if(pentagonScore >= triangleScore){
                            alignmentDescriptors = descriptors[0];
                            descriptors = null;
                        }else{
                            alignmentDescriptors = descriptors[2];
                            descriptors = null;
                        }
                    }else if(!trianglesAligned & quadrilateralsAligned & pentagonsAligned){
                        int quadScore = ((Integer)descriptors[1][11]).intValue();
                        int pentagonScore = ((Integer)descriptors[0][11]).intValue();
                        if(pentagonScore >= quadScore){
                            alignmentDescriptors = descriptors[0];
                            descriptors = null;
                        }else{
                            alignmentDescriptors = descriptors[1];
                            descriptors = null;
                        }
                    }else if(trianglesAligned & quadrilateralsAligned & pentagonsAligned){
                        // Example: pentagon 60, quadrilateral 55, triangle 40 picks slot 0;
                        // pentagon 50, quadrilateral 62, triangle 62 fails the first test and
                        // picks slot 1, since quadrilateral 62 >= 62 wins the tie.
                        int triangleScore = ((Integer)descriptors[2][11]).intValue();
                        int quadScore = ((Integer)descriptors[1][11]).intValue();
                        int pentagonScore = ((Integer)descriptors[0][11]).intValue();
                        if(pentagonScore >= quadScore & pentagonScore >= triangleScore){
                            alignmentDescriptors = descriptors[0];
                            descriptors = null;
                        }else if(quadScore >= pentagonScore & quadScore >= triangleScore){
                            alignmentDescriptors = descriptors[1];
                            descriptors = null;
                        }else{
                            alignmentDescriptors = descriptors[2];
                            descriptors = null;
                        }
                    }
                }else{
                    // Quadrilaterals aligned with a score of at least 64, so triangles were
                    // skipped.
                    alignmentDescriptors = descriptors[1];
                    descriptors = null;
                }
            }else{
                // Pentagons aligned with a score of at least 64, so no other shape was tried.
                alignmentDescriptors = descriptors[0];
                descriptors = null;
            }
        }

        // Also reached for an unrecognised shapeType, with alignmentDescriptors still null.
        frames = null;

        // Still set on the auto path and for an unrecognised shapeType; the single-shape path has
        // already shut it down.
        if(executor != null){
            executor.shutdown();
            executor = null;
        }

        return alignmentDescriptors;
    }

    @Override
    public void done(){

        try{
            get();
        }catch(InterruptedException ex){
            // Each handler stops and drops any stage still referenced. CancellationException is
            // the usual case after cancel(true), including the self-cancel on failed quality
            // descriptors.
            if(qualityDescriptorsTask != null){
                if(!qualityDescriptorsTask.isDone())qualityDescriptorsTask.cancel(true);
                qualityDescriptorsTask = null;
            }
            if(alignmentDescriptorTask != null){
                if(!alignmentDescriptorTask.isDone())alignmentDescriptorTask.cancel(true);
                alignmentDescriptorTask = null;
            }
        }catch(ExecutionException ex){
             if(qualityDescriptorsTask != null){
                if(!qualityDescriptorsTask.isDone())qualityDescriptorsTask.cancel(true);
                qualityDescriptorsTask = null;
            }
            if(alignmentDescriptorTask != null){
                if(!alignmentDescriptorTask.isDone())alignmentDescriptorTask.cancel(true);
                alignmentDescriptorTask = null;
            }
            // Reports only exceptions thrown out of doInBackground; stage failures were already
            // reported inside computeDescriptors.
            ErrorReporter.report(ex,new String("RegistrationTask"));
        }catch(CancellationException ex){
            if(qualityDescriptorsTask != null){
                if(!qualityDescriptorsTask.isDone())qualityDescriptorsTask.cancel(true);
                qualityDescriptorsTask = null;
            }
            if(alignmentDescriptorTask != null){
                if(!alignmentDescriptorTask.isDone())alignmentDescriptorTask.cancel(true);
                alignmentDescriptorTask = null;
            }
        }

        // Released however the run ended.
        frames = null;
        shapeDescriptors = null;
        scaleFactors = null;
        outputPath = null;
        outputName = null;
        shapeType = null;
    }

    @Override
    protected Object doInBackground(){
        try{
            return computeDescriptors();
        }finally{
            // Every return, the early ones too, ends the stage thread and stops a stage still
            // running, also one submitted after done() looked for it.
            SwingWorker quality = qualityDescriptorsTask, alignment = alignmentDescriptorTask;
            // Each field is read once into a local, so the null check and cancel act on the same
            // task even if done() clears the field on the event thread meanwhile.
            if(quality != null)quality.cancel(true);
            if(alignment != null)alignment.cancel(true);
            // shutdown() accepts no further stages and lets the executor's thread end once any
            // running task returns.
            if(executor != null)executor.shutdown();
        }
    }
}
