/*
 * Static store for the cells of the current JSON job, filled with add and read by index. clear
 * must run between jobs, and the list has no synchronization of its own.
 */
package printmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of the JSON job being printed, shared by the whole process.
 */
public class PrintCellList {

    private static final List<PrintCell> cells = new ArrayList<>();

    public static void add(PrintCell cell) {
        cells.add(cell);
    }

    public static int size() {
        return cells.size();
    }

    public static PrintCell get(int index) {
        return cells.get(index);
    }

    public static void clear() {
        cells.clear();
    }
}
