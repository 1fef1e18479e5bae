/*
 * Lists taxonomy terms with a checkbox each. It shows the HTML-rendered label and the uuid, and
 * writes every tick back into the term's checked flag in the list passed in. That list is held by
 * reference, so the caller reads the selection straight from its own term objects after the user
 * is done.
 */
package ma.newsdisplay.map.mapnewsdisplay.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.model.TaxonomyClass;

public class RecyclerViewTaxonomyAdapter extends RecyclerView.Adapter<RecyclerViewTaxonomyAdapter.MeViewHolder> {

    private List<TaxonomyClass> taxonomyterms;
    private Context mContext;
    private Activity context;

    /**
     * Takes a raw List, so its elements are assumed to be TaxonomyClass. Any other type fails with
     * a ClassCastException when a row is bound.
     */
    public RecyclerViewTaxonomyAdapter(Context mContext, List taxonomyterms) {
        this.mContext = mContext;
        this.taxonomyterms = taxonomyterms;
    }

    @NonNull
    @Override
    public MeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Utility.setAppLanguage(mContext);
        View item_layout= LayoutInflater.from(mContext).inflate(R.layout.taxonomy_row_item,parent,false);
        return new MeViewHolder(item_layout);
    }

    @Override
    public void onBindViewHolder(@NonNull MeViewHolder holder, int position) {
        // The label goes through Html.fromHtml, so markup or entities in it are rendered rather
        // than shown as literal text.
        holder.taxonomyterm.setText(Html.fromHtml(taxonomyterms.get(position).getLabel()));
        holder.uuidtaxonomyterm.setText(taxonomyterms.get(position).getUuid());
        // Restores each term's stored state, so a recycled row never keeps the tick of the term it
        // showed before.
        holder.termCheckBox.setChecked(taxonomyterms.get(position).isChecked());
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return taxonomyterms != null ? taxonomyterms.size() : 0;
    }


    public class MeViewHolder extends RecyclerView.ViewHolder {
        public TextView taxonomyterm,idtaxonomyterm,uuidtaxonomyterm;
        RelativeLayout view_container;
        CheckBox termCheckBox;

        public MeViewHolder(View view) {
            super(view);
            view_container=view.findViewById(R.id.containertaxonomy);
            taxonomyterm=view.findViewById(R.id.taxonomyterm);
            idtaxonomyterm=view.findViewById(R.id.idtaxonomyterm);
            uuidtaxonomyterm=view.findViewById(R.id.uuidtaxonomyterm);
            termCheckBox=view.findViewById(R.id.termCheckBox);



            // Registered once per holder. It resolves the term through the holder's current
            // position, so after recycling it updates whichever term the row now shows.
            termCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    taxonomyterms.get(getPosition()).setChecked(isChecked);
                }
            });

        }
    }
}
