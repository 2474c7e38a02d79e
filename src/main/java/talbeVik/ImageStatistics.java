package talbeVik;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistics of one frame, keyed like {@link TalbeVik#statisticsColumnKeys}; a statistic not yet
 * measured is NaN.
 */
public class ImageStatistics {

    public final Map<String, Double> values = new LinkedHashMap<>();

    /** Sets every statistic to NaN, the "not measured" mark. */
    public void initialize() {
        values.clear();
        for (String key : TalbeVik.statisticsColumnKeys) {
            values.put(key, Double.NaN);
        }
    }
}
