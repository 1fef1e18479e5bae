/*
 * Shows one news article passed in through the intent extras field_agence, body, title and
 * created. A header shows today's date in French and a label shows the current time; the menu
 * button opens NavigationActivity.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ma.newsdisplay.map.mapnewsdisplay.R;

public class ArticleNewsActivity extends AppCompatActivity {

    TextView txtHeaderDate,txtViewDescrption,txtArticleDate;
    ImageButton btnMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_news);

        txtHeaderDate=findViewById(R.id.txtHeaderDateLogin);
        SimpleDateFormat sdftitle = new SimpleDateFormat("EEEE dd MMM yyyy", Locale.FRANCE);
        String ActuallyDate=sdftitle.format(new Date());
        // French day names are lower-case, so the first letter is upper-cased.
        txtHeaderDate.setText(ActuallyDate.substring(0, 1).toUpperCase() + ActuallyDate.substring(1));

        txtArticleDate=findViewById(R.id.txtarticleDate);
        // This label shows the clock time when the screen opens, not the article's time, which
        // comes from the "created" extra.
        SimpleDateFormat sdfHours = new SimpleDateFormat("HH:mm", Locale.FRANCE);
        String Hours=sdfHours.format(new Date());
        txtArticleDate.setText(Hours);

        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new NavigationActivity on top; this activity is not finished.
                Intent intentArticle=new Intent(ArticleNewsActivity.this,NavigationActivity.class);
                startActivity(intentArticle);
            }
        });

        // getExtras() is non-null only when the launching intent carries extras, so this screen
        // must be started with them; a missing key yields null, which leaves its TextView empty.
        String field_agence=getIntent().getExtras().getString("field_agence");
        String body=getIntent().getExtras().getString("body");
        String title=getIntent().getExtras().getString("title");
        String created=getIntent().getExtras().getString("created");

        TextView txtagence=findViewById(R.id.txtfield_agence_aa);
        TextView txtbody=findViewById(R.id.txtbody_aa);
        TextView txttitle=findViewById(R.id.txttitle_aa);
        TextView txtcreated=findViewById(R.id.txtcreated_aa);

        txtagence.setText(field_agence);
        txtbody.setText(body);
        txttitle.setText(title);
        txtcreated.setText(created);


    }
}
