package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.fragments.AbonnementFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.ArticleNewsFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.FilsFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.LangueFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.ListeNewsFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.MesAlertesFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.MonCompteFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.NotificationsFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.PhotosFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.RechercheFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.RubriquesFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.SonoresFragment;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;

/**
 * The main shell: a drawer with every screen, and one container for the screen shown. Only a
 * logged-in subscriber gets in. The news list (screen 0) is always at the bottom; every other
 * screen is put above it on the back stack, so back, or a screen's home button, returns to it.
 */
public class NavigationActivity extends AppCompatActivity {

    public static final int SCREEN_NEWS = 0;
    public static final int SCREEN_SEARCH = 1;
    public static final int SCREEN_RUBRIQUES = 2;
    public static final int SCREEN_ALERTS = 3;
    public static final int SCREEN_AGENCIES = 4;
    public static final int SCREEN_LANGUAGE = 5;
    public static final int SCREEN_ACCOUNT = 6;
    public static final int SCREEN_NOTIFICATIONS = 7;
    public static final int SCREEN_PHOTOS = 8;
    public static final int SCREEN_SONORES = 9;
    public static final int SCREEN_MES_ALERTES = 10;
    public static final int SCREEN_ABONNEMENT = 11;

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    View header;
    /**
     * The agency the next news list is filtered by. ListeNewsFragment clears it once its arguments hold it.
     */
    String filterAgency;
    /**
     * True while a return to the news list is committed but not yet done.
     */
    boolean homeRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utility.setAppLanguage(this);
        super.onCreate(savedInstanceState);

        // The subscription check: no session user, or one without the subscriber role, goes back
        // to the login screen.
        MapUser user = SessionManager.getInstance(this).getMapUSer();
        if (user == null || !user.isAbonne()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_navigation);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);
        header = findViewById(R.id.navigationHeader);

        ImageButton btnMenu = findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened and closed without the slide animation, so the drawer's state is set at
                // once (the animation only advances while the view is drawn).
                drawerLayout.openDrawer(GravityCompat.START, false);
            }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START, false);
                switch (item.getItemId()) {
                    case R.id.nav_news:
                        displaySelectedScreen(SCREEN_NEWS, null);
                        break;
                    case R.id.nav_search:
                        displaySelectedScreen(SCREEN_SEARCH, null);
                        break;
                    case R.id.nav_rubriques:
                        displaySelectedScreen(SCREEN_RUBRIQUES, null);
                        break;
                    case R.id.nav_alerts:
                        displaySelectedScreen(SCREEN_ALERTS, null);
                        break;
                    case R.id.nav_agencies:
                        displaySelectedScreen(SCREEN_AGENCIES, null);
                        break;
                    case R.id.nav_language:
                        displaySelectedScreen(SCREEN_LANGUAGE, null);
                        break;
                    case R.id.nav_account:
                        displaySelectedScreen(SCREEN_ACCOUNT, null);
                        break;
                    case R.id.nav_keywords:
                        displaySelectedScreen(SCREEN_NOTIFICATIONS, null);
                        break;
                    case R.id.nav_photos:
                        displaySelectedScreen(SCREEN_PHOTOS, null);
                        break;
                    case R.id.nav_sonores:
                        displaySelectedScreen(SCREEN_SONORES, null);
                        break;
                    case R.id.nav_mes_alertes:
                        displaySelectedScreen(SCREEN_MES_ALERTES, null);
                        break;
                    case R.id.nav_abonnement:
                        displaySelectedScreen(SCREEN_ABONNEMENT, null);
                        break;
                    case R.id.nav_logout:
                        logout();
                        break;
                }
                return false;
            }
        });

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                homeRequested = false;
                UpdateUI(isArticleShown());
            }
        });

        if (savedInstanceState == null) {
            // Screen 0, the unfiltered news list (no arguments), at the bottom of the container.
            Fragment listeNewsFragment = new ListeNewsFragment();
            fragmentManager.beginTransaction().add(R.id.navigationFrameLayout, listeNewsFragment).commit();

            // Opened from a notification: the article goes above the list.
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.get(ArticleNewsFragment.SOURCE_DE_DONNES_KEY) != null && extras.get("nid") != null
                    && String.valueOf(ArticleNewsFragment.SOURCE_DE_DONNES_NOTIFICATION).equals(String.valueOf(extras.get(ArticleNewsFragment.SOURCE_DE_DONNES_KEY)))) {
                Fragment articleNewsFragment = new ArticleNewsFragment();
                Bundle b = new Bundle();
                b.putInt(ArticleNewsFragment.SOURCE_DE_DONNES_KEY, ArticleNewsFragment.SOURCE_DE_DONNES_NOTIFICATION);
                b.putString("nid", String.valueOf(extras.get("nid")));
                articleNewsFragment.setArguments(b);
                UpdateUI(true);
                fragmentManager.beginTransaction().replace(R.id.navigationFrameLayout, articleNewsFragment).addToBackStack(null).commit();
            }
        }
    }

    /**
     * Shows a screen (see the SCREEN_ constants). Whatever was above the news list is removed
     * first. Screen 0 with an agency is a news list filtered by that agency, put above the
     * unfiltered one; screen 0 without one is the unfiltered list itself.
     */
    public void displaySelectedScreen(int screen, String filterAgency) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved())
            return;
        Fragment fragment = null;
        Bundle args = new Bundle();
        switch (screen) {
            case SCREEN_NEWS:
                setFilterAgency(filterAgency);
                if (filterAgency != null && !filterAgency.equals("")) {
                    fragment = new ListeNewsFragment();
                    args.putString("filterAgency", filterAgency);
                }
                break;
            case SCREEN_SEARCH:
                fragment = new RechercheFragment();
                args = null;
                break;
            case SCREEN_RUBRIQUES:
                fragment = new RubriquesFragment();
                args.putInt(RubriquesFragment.FRAGMENTCONTEXTKEY, RubriquesFragment.FRAGMENTCONTEXTRUB);
                break;
            case SCREEN_ALERTS:
                fragment = new RubriquesFragment();
                args.putInt(RubriquesFragment.FRAGMENTCONTEXTKEY, RubriquesFragment.FRAGMENTCONTEXTALT);
                break;
            case SCREEN_AGENCIES:
                fragment = new FilsFragment();
                break;
            case SCREEN_LANGUAGE:
                fragment = new LangueFragment();
                break;
            case SCREEN_ACCOUNT:
                fragment = new MonCompteFragment();
                break;
            case SCREEN_NOTIFICATIONS:
                fragment = new NotificationsFragment();
                break;
            case SCREEN_PHOTOS:
                fragment = new PhotosFragment();
                break;
            case SCREEN_SONORES:
                fragment = new SonoresFragment();
                break;
            case SCREEN_MES_ALERTES:
                fragment = new MesAlertesFragment();
                break;
            case SCREEN_ABONNEMENT:
                fragment = new AbonnementFragment();
                break;
            default:
                Log.i("displaySelectedScreen", "unknown screen " + screen);
                return;
        }
        boolean pending = fragmentManager.getBackStackEntryCount() > 0;
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (fragment != null) {
            fragment.setArguments(args);
            fragmentManager.beginTransaction().replace(R.id.navigationFrameLayout, fragment).addToBackStack(null).commit();
            pending = true;
        }
        if (screen == SCREEN_NEWS)
            homeRequested = pending;
        if (drawerLayout != null)
            drawerLayout.closeDrawer(GravityCompat.START, false);
    }

    public String getFilterAgency() {
        return filterAgency;
    }

    public void setFilterAgency(String filterAgency) {
        this.filterAgency = filterAgency;
    }

    /**
     * true while an article is shown: it has its own header and back button, so the shell's
     * header is hidden and the drawer locked. false shows them again; this happens by itself when
     * the article is closed.
     */
    public void UpdateUI(boolean articleShown) {
        if (header == null)
            return;
        header.setVisibility(articleShown ? View.GONE : View.VISIBLE);
        drawerLayout.setDrawerLockMode(articleShown ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * An article opened from the list sits in the list's own frame (R.id.ListeFragement); one
     * opened from a notification sits in the shell's container.
     */
    private boolean isArticleShown() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentById(R.id.ListeFragement) instanceof ArticleNewsFragment
                || fragmentManager.findFragmentById(R.id.navigationFrameLayout) instanceof ArticleNewsFragment;
    }

    /**
     * Same steps as ListeNewsFragment on a new session elsewhere: the session user is removed,
     * the Firebase id deleted and the first-open flag reset; then the login screen.
     */
    public void logout() {
        SessionManager.getInstance(this).RemoveMapUser();
        new deleteFireBaseId().execute();
        SessionManager.getInstance(this).setIsNotFirstOpen(false);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, false);
            return;
        }
        // RubriquesFragment's home button calls displaySelectedScreen(SCREEN_NEWS, null) and then
        // onBackPressed(): the return to the list is that step back, so it is completed instead
        // of being followed by leaving the app.
        if (homeRequested) {
            homeRequested = false;
            getSupportFragmentManager().executePendingTransactions();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Deletes the Firebase instance id, which also drops its topic subscriptions. It does network
     * work, so it runs off the main thread.
     */
    public static class deleteFireBaseId extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
