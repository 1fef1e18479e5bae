/*
 * Shows a list of MapProduct rows in one of two layouts, picked once by the ordered flag. In
 * ordered mode a row shows the title and the formatted price as plain text. Otherwise a row has a
 * checkbox that carries the price. Ticking it writes the product's checked flag and, when a
 * ProductGroupListAdapter was given, passes that adapter the product's getLangcode_1 value and the
 * current selection. updateData sorts the same list in place and redraws every row.
 */
package ma.newsdisplay.map.mapnewsdisplay.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.model.MapProduct;

public class ProductListAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * Held by reference, not copied, so check-state writes and updateData's in-place sort also
     * change the list the caller passed in.
     */
    ArrayList<MapProduct> products;
    ProductGroupListAdapter productGroupListAdapter;
    /**
     * Fixed at construction. It picks the layout in onCreateViewHolder, the views the holder looks
     * up, and the branch taken in onBindViewHolder, so one adapter never mixes the two row kinds.
     */
    boolean ordered;

    public ProductListAdapter(Context context, ArrayList<MapProduct> products, ProductGroupListAdapter productGroupListAdapter, boolean ordered) {
        this.context=context;
        this.ordered=ordered;
        this.products=products;
        this.productGroupListAdapter=productGroupListAdapter;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if(ordered)
            view= LayoutInflater.from(context).inflate(R.layout.order_product_list_item_row, parent, false);
        else
            view= LayoutInflater.from(context).inflate(R.layout.product_item_row, parent, false);
        return new MyItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyItemViewHolder myItemViewHolder=((MyItemViewHolder)holder);
        if(ordered){
            // The price text is rewritten in three ordered steps: commas become spaces, then dots
            // become commas, then "dh" becomes " DH". For example, "1,234.50dh" becomes "1
            // 234.50dh", then "1 234,50dh", then "1 234,50 DH". Swapping the first two steps would
            // turn every dot into a space.
            myItemViewHolder.checked.setText(products.get(position).getDisplay_price().replace(",", " ").replace(".",",").replace("dh"," DH"));
            myItemViewHolder.textView.setText(products.get(position).getTitle());
        }else{
            myItemViewHolder.textView.setText(products.get(position).getTitle());
            myItemViewHolder.checkBox.setText(products.get(position).getDisplay_price().replace(",", " ").replace(".",",").replace("dh"," DH"));
            // Restores the product's stored check state, so a recycled row does not keep the tick
            // of the product it showed before.
            myItemViewHolder.checkBox.setChecked(products.get(position).isChecked());
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public void setProducts(ArrayList<MapProduct> products) {
        this.products = products;
    }

    /**
     * Scans the whole list on each call and returns a new list of checked products in list order.
     * The result is empty, never null, when nothing is ticked.
     */
    public ArrayList<MapProduct> getSelectedProducts() {
        ArrayList<MapProduct> selectedProducts=new ArrayList<>();
        for(int i=0;i<products.size();i++){
            if(products.get(i).isChecked())
                selectedProducts.add(products.get(i));
        }
        return selectedProducts;
    }


    private class MyItemViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView checked;
        CheckBox checkBox;

        public MyItemViewHolder(View itemView) {
            super(itemView);
            if(ordered) {
                textView=itemView.findViewById(R.id.order_product_item_row_check);
                checked=itemView.findViewById(R.id.order_product_item_row_price);
                // Ordered rows have no checkbox. onBindViewHolder touches checkBox only in the
                // unordered branch, so it is never dereferenced there.
                checkBox=null;
            }else {
                checked = null;
                checkBox = itemView.findViewById(R.id.product_item_row_check);
                textView = itemView.findViewById(R.id.product_item_row_price);
                // Set once per holder rather than per bind. The listener looks up its product
                // through the holder's current position, so it follows whatever product the
                // recycled row now shows.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        products.get(getPosition()).setChecked(b);
                        if (productGroupListAdapter != null)
                            productGroupListAdapter.OnProductChecked(products.get(getPosition()).getLangcode_1(), getSelectedProducts());
                    }
                });
            }
        }
    }

    public void updateData() {
        //sort products
        Collections.sort(products, new MapProduct.sort());
        // The in-place sort moves items without per-item change events, so the whole list is
        // redrawn.
        notifyDataSetChanged();
    }
}
