// Stand-in for the host platform: a saved filter condition, read from JSON {"rows":[{"logic":"and"|"or","field":key,"op":"="|"in"|...,"value":v}]}; the first row's logic is not used.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    public List<Row> rows = new ArrayList<>();

    /** One condition: a field key of the bill, a QFilter operator, its value (a JSON array for in / not in). */
    public static class Row {
        public String logic;
        public String field;
        public String op;
        public Object value;
    }
}
