/*
 * A list of EnumTuple entries, filled by copying each element of the given list in order.
 */
package SoldeNor;

import java.util.ArrayList;
import java.util.List;

public class EnumTable extends ArrayList<EnumTuple> {

    private static final long serialVersionUID = 1L;

    public EnumTable (List<EnumTuple> list) {
        for (EnumTuple en : list) {
            add(en);
        }

    }
}
