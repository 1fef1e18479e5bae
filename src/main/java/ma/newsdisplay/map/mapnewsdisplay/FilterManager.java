/*
 * Filters a list generically: a Filter decides whether one element matches a constraint, and
 * FilterList.filterList copies every matching element, in its original order, into a new list,
 * leaving the input list untouched.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle the list of generics
 */

public class FilterManager {


    public interface Filter<T, E> {

        boolean isMatched(T obj, E constraint);
    }


    public static class FilterList<E> {
        @SuppressWarnings("unchecked")
        public <T> List filterList(List<T> list, Filter filter,
                                      E constraint) {
            // A new list is returned every time, and it is empty when nothing matches.
            List<T> results = new ArrayList<T>();

            for (T e : list) {

                if (filter.isMatched(e, constraint)) {
                    results.add(e);
                }
            }
            return results;
        }
    }

}
