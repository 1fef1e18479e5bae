/*
 * Tells DiffUtil how two article lists differ, so a list view can update only the changed rows.
 * Rows match by nid, and their contents match by equals.
 */
package ma.newsdisplay.map.mapnewsdisplay.model;

import android.support.v7.util.DiffUtil;

import java.util.List;

public class ArticleClassDiffCallback extends DiffUtil.Callback {

    private final List<ArticleClass> mOldArtiles;
    private final List<ArticleClass> mNewArtiles;

    public ArticleClassDiffCallback(List<ArticleClass> mOldArtiles, List<ArticleClass> mNewArtiles) {
        this.mOldArtiles = mOldArtiles;
        this.mNewArtiles = mNewArtiles;
    }

    @Override
    public int getOldListSize() {
        return mOldArtiles.size();
    }

    @Override
    public int getNewListSize() {
        return mNewArtiles.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // A null old entry never matches. A null nid on the old article, or a null new entry,
        // throws NullPointerException.
        return mOldArtiles.get(oldPosition)!= null?mOldArtiles.get(oldPosition).getNid().equals(mNewArtiles.get(newPosition).getNid()): false;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        final ArticleClass oldArticle = mOldArtiles.get(oldPosition);
        final ArticleClass newArticle = mNewArtiles.get(newPosition);
        // ArticleClass as shown does not override equals, so only the very same object counts as
        // unchanged.
        return oldArticle != null ? oldArticle.equals(newArticle) : false ;
    }
}
