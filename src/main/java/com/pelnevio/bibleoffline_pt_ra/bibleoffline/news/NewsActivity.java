/*
 * Shows a full-screen, swipeable set of news pages, each built from parallel resource arrays
 * (title, subtitle, background, image name) indexed by the page's 1-based section number.
 * NewsPagerAdapter picks the page count by checking whether the default locale's language contains
 * "pt", and NewsFragment repeats the same check so its arrow buttons match that count. The arrows
 * move the activity's static pager, and the close button finishes the activity. Each page's image
 * loads asynchronously through Picasso from a URL built on ThemeHelper.baseUrl(), and a progress
 * bar stays visible until that load succeeds or fails.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.news;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class NewsActivity extends AppCompatActivity {

    /**
     * The adapter that provides a fragment for each of the sections.
     */
    private NewsPagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private static ViewPager pager;
    /**
     * Opened in onCreate on the "Options" preferences file in private mode (0).
     */
    private SharedPreferences prefs;
    /**
     * Starting value for both per-language page counts. Each page indexes the news arrays with its
     * position, so any count above those arrays' length makes the last pages read past them.
     */
    private static int defaultCount=2;
    //For Portuguese
    private static int ptPageCount=defaultCount;
    //For all other languages
    private static int enPageCount=defaultCount;

    /**
     * onViewCreated overwrites this with ThemeHelper.baseUrl() before each image load, so this
     * initial value is never read there.
     */
    private static String imageBaseUrl= "https://cdn.example/res/drawable/news";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById can find the pager and the tab dots.
        super.onCreate(savedInstanceState);
        //Backup & Restore Options
        new BackupManager(this);
        prefs=getSharedPreferences("Options",0);
        prefs.edit();
        prefs.getInt("modo",0);
        setContentView(R.layout.activity_news);
        //FullScreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Fim Fullscreen
        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        pager = (ViewPager) findViewById(R.id.container);
        // The adapter is attached before the tabs are linked, so setupWithViewPager can build one
        // tab per page right away.
        pager.setAdapter(pagerAdapter);
        TabLayout dots= (TabLayout) findViewById(R.id.tabDots);
        // The TabLayout acts as page dots, and passing true makes it rebuild its tabs whenever the
        // adapter reports a data change.
        dots.setupWithViewPager(pager,true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The pager is static and shared with the fragments. It is cleared only if it still holds
        // this activity's view, so a newer NewsActivity that already replaced it keeps its own
        // reference. The check runs before super.onDestroy, while the view can still be looked up.
        if (pager == findViewById(R.id.container)) {
            pager = null;
        }
        super.onDestroy();
    }

    /**
     * An inner, non-static class. FragmentPagerAdapter keeps the fragments it creates in the given
     * manager and asks getItem only for positions it does not already hold.
     */
    public class NewsPagerAdapter extends FragmentPagerAdapter {

        public NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions are 0-based but section numbers are 1-based. For example, position 0 becomes
         * section 1, and the fragment subtracts 1 again to index the resource arrays.
         */
        @Override
        public Fragment getItem(int position) {
            // Called to instantiate the fragment for the given page.
            // Return a NewsFragment (defined as a static inner class below).
            return NewsFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Defaults to "pt", so ptPageCount is used if the language is null or the lookup
            // throws. contains matches a substring, so any language code holding "pt" counts as
            // Portuguese.
            String lang="pt";
            try{
                if (Locale.getDefault().getLanguage()!=null){
                    if (Locale.getDefault().getLanguage().contains("pt")) {
                        lang = "pt";
                    } else {
                        lang = "en";
                    }
                }
            }
            catch (Exception ignored){ }
            if (lang.contentEquals("pt")){
                return ptPageCount;
            }
            else{
                return enPageCount;
            }
        }
    }

    /**
     * A news fragment containing a simple view.
     */
    public static class NewsFragment extends Fragment {
        /**
         * The fragment argument representing the section number for this
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * An empty public constructor lets the framework recreate the fragment after a
         * configuration change. The section number travels in the arguments bundle instead.
         */
        public NewsFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static NewsFragment newInstance(int sectionNumber) {
            // Arguments set here survive recreation of the fragment, which constructor parameters
            // would not.
            NewsFragment fragment = new NewsFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the ViewPager adds the returned view itself.
            View rootView = inflater.inflate(R.layout.fragment_news, container, false);
            //Load news data
            TypedArray titles;
            TypedArray subtitles;
            TypedArray backgrounds;

            Resources res = getResources();
            // The three arrays are read in parallel at index section-1. For example, section 2
            // reads entry 1 of each.
            titles=res.obtainTypedArray(R.array.news_title);
            subtitles=res.obtainTypedArray(R.array.news_subtitle);
            backgrounds=res.obtainTypedArray(R.array.news_background);
            Log.v("NewsActivity",backgrounds.length()+" "+titles.length()+" "+subtitles.length());
            TextView textview=(TextView) rootView.findViewById(R.id.newsTitulo);
            textview.setText(titles.getString(getArguments().getInt(ARG_SECTION_NUMBER)-1));
            // Each TypedArray is recycled right after its single read, and it must not be touched
            // after that.
            titles.recycle();
            textview=(TextView) rootView.findViewById(R.id.subnewsTitulo);
            textview.setText(subtitles.getString(getArguments().getInt(ARG_SECTION_NUMBER)-1));
            subtitles.recycle();
            RelativeLayout rel=(RelativeLayout) rootView.findViewById(R.id.newsbackground);
            // setBackground exists only from API 16 on, so older devices use
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                rel.setBackground(backgrounds.getDrawable(getArguments().getInt(ARG_SECTION_NUMBER) -1));
            }
            else {
                rel.setBackgroundDrawable(backgrounds.getDrawable(getArguments().getInt(ARG_SECTION_NUMBER) - 1));
            }
            // Recycled only after the background is set, because getDrawable reads from it above.
            backgrounds.recycle();
            ImageButton imagebutton=(ImageButton) rootView.findViewById(R.id.closeButton);
            imagebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the whole news screen, not just this page.
                    getActivity().finish();
                }
            });
            //Set navigation buttons
            ImageButton rightButton=(ImageButton) rootView.findViewById(R.id.rightGo);
            ImageButton leftButton=(ImageButton) rootView.findViewById(R.id.leftGo);
            // Repeats the adapter's locale test so the arrows follow the same page count the pager
            // shows.
            int vpagecount=defaultCount;
            String lang="pt";
            try{
                if (Locale.getDefault().getLanguage()!=null){
                    if (Locale.getDefault().getLanguage().contains("pt")) {
                        lang = "pt";
                    } else {
                        lang = "en";
                    }
                }
            }
            catch (Exception ignored){ }
            if (lang.contentEquals("pt")){
                vpagecount =ptPageCount;
            }
            else{
                vpagecount=enPageCount;
            }
            // The first page shows only the right arrow, and hides it as well when there is only
            // one page.
            if (getArguments().getInt(ARG_SECTION_NUMBER)==1) {
                rightButton.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.INVISIBLE);
                if (vpagecount==1){
                    rightButton.setVisibility(View.INVISIBLE);
                }
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setCurrentItem takes a 0-based index, and section n sits at index n-1,
                        // so passing n moves to the next page. For example, section 1 moves to
                        // index 1, which is section 2. This uses the activity's static pager,
                        // which onDestroy may set to null.
                        pager.setCurrentItem(getArguments().getInt(ARG_SECTION_NUMBER),true);
                    }
                });
            }
            else {
                // The last page (section equal to the page count) shows only the left arrow.
                if (getArguments().getInt(ARG_SECTION_NUMBER)==vpagecount){
                    rightButton.setVisibility(View.INVISIBLE);
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Index n-2 is the previous page. For example, section 3 moves to
                            // index 1, which is section 2.
                            pager.setCurrentItem(getArguments().getInt(ARG_SECTION_NUMBER)-2,true);
                        }
                    });
                }
                else {
                    // Middle pages show both arrows, wired with the same next and previous
                    // arithmetic used above.
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(getArguments().getInt(ARG_SECTION_NUMBER),true);
                        }
                    });
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(getArguments().getInt(ARG_SECTION_NUMBER)-2,true);
                        }
                    });
                }
            }
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Declared final so the Picasso callback can hide the bar.
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoad);
            progressBar.setVisibility(View.VISIBLE);
            ImageView imagem=(ImageView) view.findViewById(R.id.imagemnovidade);
            //Load Images From News
            Resources res = getResources();
            // Holds image file names indexed like the other news arrays. Each name is appended as
            // base + "/res/drawable/news/792/" + name.
            TypedArray imagens=res.obtainTypedArray(R.array.news_image);
            // Rewrites the shared static field on every page view with the same value, before it
            // is used to build the URL.
            imageBaseUrl= ThemeHelper.baseUrl() +"/res/drawable/news";
            // fit() scales the image to the ImageView's measured size. Both callbacks hide the
            // progress bar, so it does not stay visible after a failed load.
            Picasso.get().load(imageBaseUrl+"/792/"+imagens.getString(getArguments().getInt(ARG_SECTION_NUMBER)-1)).fit().into(imagem, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            // Safe to recycle here because the file name was already read into the URL string
            // before the load call returned.
            imagens.recycle();
        }
    }

}
