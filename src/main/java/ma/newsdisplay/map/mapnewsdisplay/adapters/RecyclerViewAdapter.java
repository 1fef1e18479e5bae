/*
 * Feeds a paged list of articles to a RecyclerView. A null entry in the list becomes a
 * loading-spinner row. A scroll listener asks for more data when the last visible row is near the
 * end. The isLoading flag blocks repeat requests until setLoaded(false) is called. Article rows
 * get a font chosen by language code and a created time shortened relative to today. Taps on the
 * agency label ask the NavigationActivity to filter by agency, and taps on the title go to the
 * registered click listener. Updates rewrite the same list object in place, then dedupe and sort
 * it.
 */
package ma.newsdisplay.map.mapnewsdisplay.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.activities.NavigationActivity;
import ma.newsdisplay.map.mapnewsdisplay.interfaces.OnLoadMoreListener;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClassDiffCallback;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ArticleClass> articles;
    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * getItemViewType returns only these two values, so onCreateViewHolder's trailing null return
     * is not reached.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;

    public static final String AMAZIGH_LANGCODE="Amazighe";
    public static final String ARABIC_LANGCODE="العربية";


    private NavigationActivity activity;
    private boolean isLoading;
    /**
     * The number of rows from the end at which the next page is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    public RecyclerViewAdapter(RecyclerView recyclerView, List<ArticleClass> mData, Context mContext,NavigationActivity activity) {
        this.articles = mData;
        this.mContext = mContext;
        this.activity=activity;

        // The RecyclerView must already have a LinearLayoutManager when the adapter is built. Any
        // other manager fails this cast, and a missing one fails later on the first scroll.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();
        recyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView,
                                           int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager
                                .findLastVisibleItemPosition();
                        // A request fires when the total count is at most the last visible
                        // position plus 5. With 20 items it fires once position 15 is visible (20
                        // <= 20), but not at position 14 (20 <= 19 is false).
                        if (!isLoading
                                && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();

                            }
                            // Set even when no listener is registered, so no further request fires
                            // until setLoaded(false) clears the flag.
                            isLoading = true;
                        }
                    }
                });
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener=listener;
    }
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any null entry, typically appended while a page is loading, is drawn as a spinner row
        // instead of an article.
        return articles.get(position) == null ? VIEW_TYPE_LOADING
                : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Utility.setAppLanguage(mContext);
        if (viewType == VIEW_TYPE_ITEM) {
            View item_layout = LayoutInflater.from(mContext).inflate(R.layout.article_row_item, parent, false);
            return new MyViewHolder(item_layout);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View item_layout = LayoutInflater.from(mContext).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(item_layout);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.d("Article list size", articles.size() + "");
        Log.d("Position", position+"");
        if (holder instanceof MyViewHolder) {
            ArticleClass article = articles.get(position);
            MyViewHolder tempHolder = (MyViewHolder) holder;
            String title = article.getTitle();
            // getLangcode is compared with equals, so an article with a null language code would
            // throw here. Any code matching neither constant falls through to the default font.
            if (articles.get(position).getLangcode().equals(AMAZIGH_LANGCODE)) {
                tempHolder.textViewTitle.setTypeface(TypefaceUtils.load(mContext.getAssets(), "fonts/Quivira.otf"));
                tempHolder.textViewSlug.setTypeface(TypefaceUtils.load(mContext.getAssets(), "fonts/Quivira.otf"));
                tempHolder.textViewCreated.setTypeface(TypefaceUtils.load(mContext.getAssets(), "fonts/Quivira.otf"));
            }else if(articles.get(position).getLangcode().equals(ARABIC_LANGCODE)){
                tempHolder.textViewTitle.setTypeface(TypefaceUtils.load(mContext.getAssets(), "fonts/JF_Flat_regular_1.otf"));
                tempHolder.textViewSlug.setTypeface(TypefaceUtils.load(mContext.getAssets(), "fonts/JF_Flat_regular_1.otf"));
                tempHolder.textViewCreated.setTypeface(TypefaceUtils.load(mContext.getAssets(), "fonts/JF_Flat_regular_1.otf"));
            }else {
                tempHolder.textViewTitle.setTypeface(TypefaceUtils.load(mContext.getAssets(), "fonts/HelveticaNeue-Medium.otf"));
                tempHolder.textViewSlug.setTypeface(TypefaceUtils.load(mContext.getAssets(), "fonts/HelveticaNeue-Medium.otf"));
                tempHolder.textViewCreated.setTypeface(TypefaceUtils.load(mContext.getAssets(), "fonts/HelveticaNeue-Medium.otf"));
            }
            tempHolder.textViewTitle.setText(title);
            tempHolder.textViewSlug.setText(Html.fromHtml(article.getField_slugline()));

            // The created string must match this exact pattern. Utility.getTimeZoneDiff()
            // milliseconds are then added to the parsed time before any display decision.
            String myFormatString = "dd/MM/yy HH:mm";
                SimpleDateFormat sdf_in = new SimpleDateFormat(myFormatString);
                    String created="";
                        try {
                            Date date= sdf_in.parse(article.getCreated());
                            date.setTime(date.getTime()+Utility.getTimeZoneDiff());
                            //filter date ,to shows for today only the hour min
                            Date today=new Date();
                            // Compares day, month and year of the shifted time with the device's
                            // current date. A match shows only "HH:mm", and any other day shows
                            // "dd/MM".
                            if(today.getDate() == date.getDate() && today.getMonth() == date.getMonth() && today.getYear() == date.getYear() ){
                                created = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(date);
                            }else{
                                created =new SimpleDateFormat("dd/MM", Locale.ENGLISH).format(date);
                            }
                        } catch (ParseException e) {
                            // On a parse failure created stays the empty string.
                            e.printStackTrace();
                        }
            // An empty string is still set, which clears any text a recycled row was showing.
            tempHolder.textViewCreated.setText(created);
            tempHolder.textViewAgence.setText(article.getField_label());


        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        Log.d("Item Count", articles.size() + "");
        return articles == null ? 0 : articles.size();
    }

    /**
     * Callers pass false once a page has arrived, which lets the scroll listener request the next
     * one.
     */
    public void setLoaded(boolean loading) {
        this.isLoading = loading;
    }

    /**
     * Replaces the list reference without any notify call. The view learns of the change only
     * through a later notify.
     */
    public void setArticles(List<ArticleClass> articles) {
        this.articles = articles;
    }

    /**
     * Returns the live list, so changes the caller makes show up in the adapter.
     */
    public List<ArticleClass> getArticles() {
        return this.articles;
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewBody;
        public TextView textViewTitle, textViewCreated, textViewAgence, textViewSlug;
        /**
         * A field initializer runs after super(itemView), so itemView is already set here.
         */
        LinearLayout view_container = itemView.findViewById(R.id.container);

        public MyViewHolder(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.header_news);
            textViewCreated = itemView.findViewById(R.id.txtcreated);
            textViewAgence = itemView.findViewById(R.id.txtfield_agence);
            textViewSlug = itemView.findViewById(R.id.slugTextView);

            textViewAgence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stand-alone ListeNewsActivity has no navigation activity to filter in.
                    if (activity == null) return;
                    // The label shows getField_label, but filtering uses the row article's
                    // getField_agence value.
                    activity.setFilterAgency(articles.get(getPosition()).getField_agence());
                    activity.displaySelectedScreen(NavigationActivity.SCREEN_NEWS, articles.get(getPosition()).getField_agence());
                    Log.i("Filter Adapter",""+articles.get(getPosition()).getField_agence());
                }
            });
            textViewTitle.setOnClickListener(
             new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     if (mListener != null) {
                         int position = getPosition();
                         // A holder whose item was just removed reports NO_POSITION. Such taps are
                         // dropped.
                         if (position != RecyclerView.NO_POSITION) {
                             mListener.onItemClick(position);
                         }
                     }
                 }
             }


            );


        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

    public void updateArticlesListItems(ArrayList<ArticleClass> brands) {
        // The diff is computed against the old contents before they are cleared. Clearing and
        // refilling keeps the same list object the caller may also hold.
        final ArticleClassDiffCallback diffCallback = new ArticleClassDiffCallback(this.articles, brands);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        this.articles.clear();
        this.articles.addAll(brands);
        diffResult.dispatchUpdatesTo(this);
        HashSet<ArticleClass> hashSet = new HashSet<>(articles);
        // Collapses equal articles, as defined by ArticleClass equals/hashCode, then sorts with
        // ArticleClass.sort and redraws every row.
        sortData();
    }

    public void updateArticlesSearch(ArrayList<ArticleClass> brands) {
        List<ArticleClass> dataset = new ArrayList<>(), temp = new ArrayList<>();
        dataset.addAll(articles);
        dataset.addAll(brands);
        // Merges the current and new articles. Existing ones are added first, so they win over
        // incoming duplicates during the nid dedupe in sortposts.
        dataset = sortposts(dataset);
        final ArticleClassDiffCallback diffCallback = new ArticleClassDiffCallback(this.articles, dataset);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        this.articles.clear();
        this.articles.addAll(dataset);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Empties the shared list in place and sends no change notification itself.
     */
    public void clearData() {

        articles.clear();
    }


    @Override
    public long getItemId(int position) {
        // Parses nid only for the log. A non-numeric nid throws NumberFormatException. The id
        // returned is just the position.
        Log.i("item id", "" + Long.parseLong(this.articles.get(position).getNid()));
        return position;
    }

    public void sortData() {
        // Dedupes by ArticleClass equality, which loses the current order. The sort that follows
        // restores a defined order.
        Set<ArticleClass> hs = new HashSet<>();
        hs.addAll(articles);
        articles.clear();
        articles.addAll(hs);

        //sort posts
        Collections.sort(articles, new ArticleClass.sort());

        notifyDataSetChanged();
    }

    //trier dans un manniere inverse
    public List<ArticleClass> sortposts(List<ArticleClass> posts) {
        // The TreeSet orders by numeric nid, descending, and treats equal nids as one entry,
        // keeping the first one added. For example, nids 12 and 7 merged with 15 and 7 give 15,
        // 12, 7, where the 7 is the existing article. A non-numeric nid throws
        // NumberFormatException.
        Set<ArticleClass> invertedSet = new TreeSet<>(new Comparator<ArticleClass>() {
            public int compare(ArticleClass o1, ArticleClass o2) {
                return Integer.parseInt(o2.getNid()) - Integer.parseInt(o1.getNid());
            }
        });
        invertedSet.addAll(posts);
        return new ArrayList<>(invertedSet);
    }


}
