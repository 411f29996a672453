package ee.seldedex.walter.tags;

import java.util.Comparator;

/**
 * Orders record groups by their numeric order string.
 * 
 */
public class RecordGroupComparator  implements Comparator<RecordGroup> {
    

    @Override
    public int compare(final RecordGroup e1, final RecordGroup e2) {
        // Both strings must parse for a real comparison. When either is null or not an int, the
        // two groups count as equal, which can make a sort order depend on the input order.
        try {
            int a = Integer.parseInt(e1.getOrderStr());
            int b = Integer.parseInt(e2.getOrderStr());
            
            if (a > b) {
                return 1;
            } else if (a < b) {
                return -1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            // groups without a numeric order are treated as equal
        }
        return 0;
    }

}
