package unnamed;

/** The largest number of samples one image buffer may hold; set at start from the heap size. */
public class BufferLimits {

    public static long maxElements = 134217727L;
}
