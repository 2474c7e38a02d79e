package unnamed;

/** State of the processing shared between the workers and the job that started them. */
public class ProcessingState {

    /** Set when the registration descriptors of a run could not be built (not a user cancel). */
    public static volatile boolean descriptorsFailed;
}
