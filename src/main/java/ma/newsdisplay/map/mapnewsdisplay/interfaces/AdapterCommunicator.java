/*
 * Declares two callbacks: one takes a title and a MapProduct list, the other maps a total to a
 * double.
 */
package ma.newsdisplay.map.mapnewsdisplay.interfaces;

import java.util.ArrayList;

import ma.newsdisplay.map.mapnewsdisplay.model.MapProduct;

public interface AdapterCommunicator {
   void OnProductChecked(String title, ArrayList<MapProduct> mapproducts);
    double getTotalOrder(double total);
}
