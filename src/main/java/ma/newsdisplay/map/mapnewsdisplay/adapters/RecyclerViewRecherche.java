/*
 * Binds a plain list of articles to the shared article row layout, showing each one's title, raw
 * created string and agency, with no click handling and no formatting.
 */
package ma.newsdisplay.map.mapnewsdisplay.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;

public class RecyclerViewRecherche extends RecyclerView.Adapter<RecyclerViewRecherche.MyViewHolder>{
    private Context mContext ;
    private List<ArticleClass> articles;

    /**
     * Takes a raw List, so its elements are assumed to be ArticleClass. A wrong element type
     * surfaces only as a ClassCastException at bind time.
     */
    public RecyclerViewRecherche(List articles, Context mContext) {
        this.mContext = mContext;
        this.articles = articles;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Utility.setAppLanguage(mContext);
        View item_layout= LayoutInflater.from(mContext).inflate(R.layout.article_row_item,parent,false);
        return new MyViewHolder(item_layout);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.textViewTitle.setText(articles.get(position).getTitle());
        // Shows the created string exactly as stored, with no time-zone shift or date parsing.
        holder.textViewCreated.setText(articles.get(position).getCreated());
        holder.textViewAgence.setText(articles.get(position).getField_agence());
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return articles != null ? articles.size() : 0;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewTitle,textViewCreated,textViewAgence;
        public MyViewHolder(View view) {
            super(view);
            textViewTitle = view.findViewById(R.id.header_news) ;
            textViewCreated = view.findViewById(R.id.txtcreated);
            textViewAgence = view.findViewById(R.id.txtfield_agence);
        }
    }
}
