/*
 * Shows the search layout and, when started with extras, logs the "data" extra; its base context
 * is wrapped by ViewPump, so inflation goes through that library.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ma.newsdisplay.map.mapnewsdisplay.R;

public class RechercheNewActivity extends AppCompatActivity {
TextView txtViewDescrption;
ImageButton btnMenu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recherche_new);
        // String.valueOf writes "null" to the log when the extras hold no data string.
        if(getIntent()!=null&&getIntent().getExtras()!=null)
            Log.i("remote",String.valueOf(getIntent().getExtras().getString("data")));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
