/*
 * Shows products grouped by a key in a RecyclerView, one row per group with a toggle button, a
 * checkbox and a nested ProductListAdapter list. The constructor either takes an already grouped
 * JSON object or groups a flat product array by its "langcode_1" value through GroupJsonArray;
 * rows are indexed by the object's names. In the unordered mode a group's checkbox checks all its
 * products and reports the selection to OnProductChecked, which stores it in cart under the group
 * key and recomputes total. The clicked array keeps each row's expanded state across rebinds. In
 * the ordered mode every group is shown expanded and read-only.
 */
package ma.newsdisplay.map.mapnewsdisplay.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.interfaces.AdapterCommunicator;
import ma.newsdisplay.map.mapnewsdisplay.model.MapProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductGroupListAdapter extends RecyclerView.Adapter implements AdapterCommunicator {
    /**
     * Starts empty, so getItemCount is 0 when the constructor fails to parse its input.
     */
    JSONObject json = new JSONObject();
    Context context;
    /**
     * Maps a group key to that group's latest selection from its child adapter; read by getCart
     * and summed into total.
     */
    Map<String, ArrayList<MapProduct>> cart=new HashMap<>();
    double total;
    /**
     * One expanded flag per group, indexed like json.names(). All are false at first, so every
     * group starts collapsed.
     */
    boolean[] clicked;
    boolean ordered;

    /**
     * When ordered is true, json must already be a grouped object. Otherwise json is an array that
     * GroupJsonArray groups first. Parse errors are only printed, and the list then has no group.
     */
    public ProductGroupListAdapter(String json, Context context, boolean ordered)
    {
        super();
        this.context = context;
        this.ordered = ordered;
        try {
            if (ordered) {
                this.json = new JSONObject(json);
            } else {
                this.json = new JSONObject(GroupJsonArray(json));
            }
           clicked=new boolean[this.json.length()];
            Log.i("JsonArray",String.valueOf(this.json.toJSONArray(this.json.names())));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(context).inflate(R.layout.product_group_item_row, parent, false);
        return new MyViewHolder(v);
    }



    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

    ArrayList<MapProduct> mapProducts;final ProductListAdapter adapter;
        final MyViewHolder myViewHolder=(MyViewHolder)holder;
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        try {
            // The position indexes json.names(), so the label here and the array parsed below come
            // from the same key.
            myViewHolder.button.setText(json.names().getString(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Gson gson=new GsonBuilder().create();
        try {
            // Gson builds new MapProduct objects on every bind, so checked flags set during an
            // earlier bind are not carried over and are restored from cart below.
            mapProducts = gson.fromJson(json.getJSONArray(json.names().getString(position)).toString(),new TypeToken<List<MapProduct>>(){}.getType());
        } catch (JSONException e) {
        mapProducts=null;
            e.printStackTrace();
        }  adapter=new ProductListAdapter(context, mapProducts, this,ordered);
        myViewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Ordered mode hides the checkbox, clears both listeners and shows the list expanded with
        // a check icon, so the group cannot be toggled or edited.
        if(ordered){
            myViewHolder.checkBox.setVisibility(View.GONE);
            myViewHolder.button.setOnClickListener(null);
            myViewHolder.checkBox.setOnCheckedChangeListener(null);
            adapter.setProducts(mapProducts);
            myViewHolder.recyclerView.setAdapter(adapter);
            myViewHolder.recyclerView.setVisibility(View.VISIBLE);
            myViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_black_24dp,0,0,0);
            adapter.notifyDataSetChanged();
        }
        else {
            myViewHolder.checkBox.setVisibility(View.VISIBLE);
            final ArrayList<MapProduct> finalMapProducts = mapProducts;
            // A recycled holder may have shown another group: this group's products are checked
            // as its cart entry holds them, its box is checked when all of them are, its list is
            // set, and clicked[position] gives its expansion.
            ArrayList<MapProduct> inCart = cart.get(json.names().optString(position));
            // An empty group starts false and stays unchecked. Otherwise the box is checked only
            // when every product is, so products flagged true, true, false give false.
            boolean allChecked = !finalMapProducts.isEmpty();
            for (MapProduct p : finalMapProducts) {
                if (inCart != null)
                    for (MapProduct c : inCart)
                        if (c.getNid().equals(p.getNid())) p.setChecked(true);
                allChecked = allChecked && p.isChecked();
            }
            // The listener is detached before setChecked, so restoring the box does not fire the
            // handler below, which would rewrite all products and the cart entry.
            myViewHolder.checkBox.setOnCheckedChangeListener(null);
            myViewHolder.checkBox.setChecked(allChecked);
            myViewHolder.recyclerView.setAdapter(adapter);
            myViewHolder.recyclerView.setVisibility(clicked[position] ? View.VISIBLE : View.GONE);
            myViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(clicked[position] ? R.drawable.ic_keyboard_arrow_down_black_24dp : R.drawable.ic_keyboard_arrow_right_black_24dp, 0, 0, 0);
            // Collapsing hides the list and shows the right arrow; expanding reloads the group's
            // products into the child adapter and shows the down arrow. clicked[position] is
            // flipped afterwards, so it always holds the state just shown.
            myViewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (ProductGroupListAdapter.this.clicked[position])
                       {
                        myViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_right_black_24dp, 0, 0, 0);
                        myViewHolder.recyclerView.setVisibility(View.GONE);
                    }
                    else {

                        myViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_down_black_24dp, 0, 0, 0);
                        myViewHolder.recyclerView.setVisibility(View.VISIBLE);
                        adapter.setProducts(finalMapProducts);
                        myViewHolder.recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                    ProductGroupListAdapter.this.clicked[position] = !ProductGroupListAdapter.this.clicked[position];
                }
            });
                // Checking or unchecking the group sets every product to that value, reloads the
                // child list and reports the child adapter's selection under the group key. It
                // then expands the row on check or collapses it on uncheck, keeping clicked in
                // step.
                myViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                for (int i = 0; i < finalMapProducts.size(); i++) {

                                    finalMapProducts.get(i).setChecked(isChecked);
                                }
                                adapter.setProducts(finalMapProducts);
                                myViewHolder.recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                try {
                                    OnProductChecked(json.names().getString(position), adapter.getSelectedProducts());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (!ordered)
                                {
                                    if (isChecked) {
                                        ProductGroupListAdapter.this.clicked[position] = true;
                                        myViewHolder.recyclerView.setVisibility(View.VISIBLE);
                                        myViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_down_black_24dp, 0, 0, 0);

                                    }else {
                                        ProductGroupListAdapter.this.clicked[position] = false;
                                        myViewHolder.recyclerView.setVisibility(View.GONE);
                                        myViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_right_black_24dp, 0, 0, 0);
                                    }

                                } }

                        });
        }}

    @Override
    public int getItemCount() {
        // One row per top-level key of json.
        return json.length();
    }
    private class MyViewHolder extends RecyclerView.ViewHolder {

        Button button;
        CheckBox checkBox;
        RecyclerView recyclerView;
        public MyViewHolder (View itemView){
        super(itemView);
    button = itemView.findViewById(R.id.product_group_item_row_btn_check);
   checkBox = itemView.findViewById(R.id.product_group_item_row_check);
            recyclerView=itemView.findViewById(R.id.product_item_list);
    }
    }

    /**
     * Prices are parsed with Double.parseDouble, so a non-numeric price throws
     * NumberFormatException. A cart with A holding a price of 10.5 and B holding prices of 2 and 3
     * gives a total of 15.5, and an empty selection adds nothing.
     */
    @Override
    public void OnProductChecked(String key,   ArrayList<MapProduct> product) {
        // Each group key holds exactly one list, and the latest selection replaces the previous
        // one. The total is then the sum of the cart's prices.
        cart.remove(key);
        cart.put(key,product);
        total = 0;
        for (ArrayList<MapProduct> products : cart.values())
            for (MapProduct p : products)
                total += Double.parseDouble(p.getPrice());
    }

    @Override
    public double getTotalOrder(double total) {

        // Adds the argument to the cart total without storing it, so a total of 15.5 and an
        // argument of 20 return 35.5.
        return this.total +total;
    }
   // groups the products of the array by their "langcode_1" value into one JSON object
   public static  String GroupJsonArray(String json) throws IOException {
         ObjectMapper mapper=new ObjectMapper();
         final JsonParser parser = new JsonParser();
         // Gson parses the input, which must be a JSON array whose elements are objects that each
         // hold a string langcode_1.
         final JsonArray array = parser.parse(json).getAsJsonArray();
         // A HashMap holds the groups, so their order in the output follows its iteration order
         // and need not match the order in which they first appear in the array.
         Map<String,List<JsonNode>> map = new HashMap<>();
         for (final JsonElement jsonElement : array) {
             String key = jsonElement.getAsJsonObject().get("langcode_1").getAsString();
             // Each element is re-read as a Jackson tree so that mapper.writeValue can write it
             // back as plain JSON.
             JsonNode product=mapper.readTree(jsonElement.getAsJsonObject().toString());
             Log.i("jsonElement",product.toString());

             // Within a group, products keep their input order: elements with langcode_1 A id 1,
             // langcode_1 B, and langcode_1 A id 2 give group A with ids 1 then 2 and group B with
             // one product.
             if (map.containsKey(key)) {
                 map.get(key).add(product);
             } else {
                 ArrayList<JsonNode> l = new ArrayList<>();
                 l.add(product);
                 map.put(key, l);
             }

         }
         // Jackson writes each product as a nested object, for example "A":[{"id":1}].
         StringWriter StringW = new  StringWriter();
        // Java object to JSON, written to a String
        mapper.writeValue(StringW, map);
         Log.i("Mapper old",json);

         Log.i("Mapper new",StringW.toString());
return StringW.toString();
    }

    /**
     * Returns the live map, not a copy, so a caller's changes reach total only on the next
     * OnProductChecked.
     */
    public Map<String, ArrayList<MapProduct>> getCart() {
        return cart;
    }

    /**
     * Zero until the first OnProductChecked, then the cart sum from the latest call.
     */
    public double getTotal() {
        return total;
    }
}
