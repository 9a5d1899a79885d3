package app.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Column names and their values, in the order they are put, for one INSERT.
 */
public class ColumnValues {

    private final List<String> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /**
     * Each put adds to both lists together, so index i of the columns and index i of the values
     * always belong to the same column.
     */
    public void putInt(String column, int value) {
        columns.add(column);
        values.add(value);
    }

    public void putString(String column, String value) {
        columns.add(column);
        values.add(value);
    }

    /** "a, b, c" */
    public String columnList() {
        return String.join(", ", columns);
    }

    /** The values as SQL literals: numbers as they are, texts quoted. */
    public String valueList() {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // A null value is written as NULL without quotes.
            if (value == null) {
                sb.append("NULL");
            } else if (value instanceof String) {
                // Single quotes inside a text are doubled, so it's becomes 'it''s'.
                sb.append('\'').append(((String) value).replace("'", "''")).append('\'');
            } else {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /** "?, ?, ?": one parameter for each value, to be set with {@link #bind}. */
    public String placeholders() {
        // Counted from the values, so the placeholders line up one for one with the order that
        // bind sets them.
        return String.join(", ", java.util.Collections.nCopies(values.size(), "?"));
    }

    public void bind(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            // JDBC parameters count from 1.
            statement.setObject(i + 1, values.get(i));
        }
    }
}
