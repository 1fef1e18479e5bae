/*
 * Declares one no-argument callback, onLoadMore, that returns nothing.
 */
package ma.newsdisplay.map.mapnewsdisplay.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
