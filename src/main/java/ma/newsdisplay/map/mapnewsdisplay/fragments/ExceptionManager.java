/*
 * Shows short coloured Snackbar messages, red for errors and green otherwise, through one lazily
 * created shared instance. The Context kept at creation is used only to look up the white
 * action-text colour.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

public class ExceptionManager {
    private Context context;
    private static ExceptionManager ourInstance;
    /**
     * Synchronized so two threads cannot both create an instance. Only the first caller's Context
     * is stored; contexts passed on later calls are ignored.
     */
    public static synchronized ExceptionManager getInstance(Context context) {
        if(ourInstance==null) {
            ourInstance = new ExceptionManager(context);
        }
        return ourInstance;
    }



    private ExceptionManager(Context context) {
        this.context= context;
    }


    /**
     * Uses the platform LENGTH_LONG duration; the only difference from ShowLongSnackMessage is the
     * display time.
     */
    public  void ShowSnackMessage(View view , String message , boolean isError){
        Snackbar snackbar =  Snackbar.make(view, message , Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(context.getResources().getColor(android.R.color.white));
        View snackbarView = snackbar.getView();
        if (isError)
            snackbarView.setBackgroundResource(android.R.color.holo_red_light);
        else
            snackbarView.setBackgroundResource(android.R.color.holo_green_dark);
        snackbar.show();

    }
    public  void ShowLongSnackMessage(View view , String message ,boolean isError){
        // Passes an explicit duration of 5000 milliseconds in place of a LENGTH_ constant.
        Snackbar snackbar = Snackbar.make(view, message , 5000);
        snackbar.setActionTextColor(context.getResources().getColor(android.R.color.white));
        View snackbarView = snackbar.getView();
        if (isError)
            snackbarView.setBackgroundResource(android.R.color.holo_red_light);
        else
            snackbarView.setBackgroundResource(android.R.color.holo_green_dark);
        snackbar.show();
    }
}
