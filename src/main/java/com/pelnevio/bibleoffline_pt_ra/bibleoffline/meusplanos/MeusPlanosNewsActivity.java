/*
 * Shows a full-screen, swipeable carousel of news pages for the reading plans, with one dot per
 * page in a tab strip. The activity builds a SectionsPagerAdapter, which creates one
 * NewsPageFragment per position and passes it a section number from 1 to pageCount. Each fragment
 * reads its title, subtitle, verse, icon, background and image name from parallel resource arrays
 * at index section − 1. The image is then downloaded with Picasso. The arrow buttons move between
 * pages through the static newsPager field, which onCreate must assign before any button can be
 * tapped. The close button leaves the carousel for MeusPlanosActivity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MeusPlanosNewsActivity extends androidx.appcompat.app.AppCompatActivity {

    private SectionsPagerAdapter sectionsAdapter;
    /**
     * Static so the click listeners in the static NewsPageFragment can reach the pager; it is
     * assigned in onCreate.
     */
    private static ViewPager newsPager;
    /**
     * Shared by the adapter's getCount and the fragment's arrow logic, so section numbers always
     * run from 1 to this value.
     */
    private static int pageCount = 4;
    private SharedPreferences prefs;
    /**
     * Only a starting value; onViewCreated rebuilds it from ThemeHelper.baseUrl() before each
     * image load.
     */
    private static String imageBaseUrl = "https://files.example/res/drawable/meusplanos/meusplanos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager bkp = new BackupManager(this);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Integer modo = prefs.getInt("modo", 0);
        // The layout must be set before the findViewById calls below can find the pager and the
        // dots.
        setContentView(R.layout.activity_news);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Create the adapter that will return one fragment per news page.
        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        newsPager = (ViewPager) findViewById(R.id.container);
        newsPager.setAdapter(sectionsAdapter);

        TabLayout tabDots = (TabLayout) findViewById(R.id.tabDots);
        // The true flag makes the dots refresh when the adapter's data changes; each page gets one
        // tab, which is drawn as a dot.
        tabDots.setupWithViewPager(newsPager, true);

    }

    @Override
    public void onStart() {

        super.onStart();

    }


    /**
     * A single page of the news carousel.
     */
    public static class NewsPageFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static NewsPageFragment newInstance(int sectionNumber) {
            // Keeping the section number in the arguments Bundle means it is restored when the
            // system recreates the fragment.
            NewsPageFragment fragment = new NewsPageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_meus_planos_news, container, false);

            // Page 1 uses the first layout, and every later page uses the second layout, which
            // also holds the verse and icon views.
            if (getArguments().getInt(ARG_SECTION_NUMBER)>1) {
                View rootView2 = inflater.inflate(R.layout.fragment_meus_planos_news2, container, false);
                rootView = rootView2;
            }

            Resources installedResources = getResources();
            // Get the typed array
            TypedArray arrayTit = installedResources.obtainTypedArray(R.array.news_title_meusplanos);
            TypedArray arraySubTit = installedResources.obtainTypedArray(R.array.news_subtitle_meusplanos);
            TypedArray arrayVerses = installedResources.obtainTypedArray(R.array.news_verses_meusplanos);
            TypedArray arrayBackgrounds = installedResources.obtainTypedArray(R.array.news_background_meusplanos);
            TypedArray arrayIcons = installedResources.obtainTypedArray(R.array.news_icons_meusplanos);

            TextView newsTitle = (TextView) rootView.findViewById(R.id.newsTitulo);
            newsTitle.setText(arrayTit.getString(getArguments().getInt(ARG_SECTION_NUMBER)-1));
            arrayTit.recycle();

            TextView subnewsTitle = (TextView) rootView.findViewById(R.id.subnewsTitulo);
            // The two-argument fromHtml needs API 24; older devices fall back to the one-argument
            // form, which uses the same legacy parsing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                subnewsTitle.setText(Html.fromHtml(arraySubTit.getString(getArguments().getInt(ARG_SECTION_NUMBER) - 1), Html.FROM_HTML_MODE_LEGACY));
            } else {
                subnewsTitle.setText(Html.fromHtml(arraySubTit.getString(getArguments().getInt(ARG_SECTION_NUMBER) - 1)));
            }
            arraySubTit.recycle();

            // The verse and icon views exist only in the second layout, so they are filled only
            // for sections above 1; both arrays are still recycled on every page.
            if (getArguments().getInt(ARG_SECTION_NUMBER)>1) {
                TextView subnewsVerses = (TextView) rootView.findViewById(R.id.subnewsVerse);
                subnewsVerses.setText(arrayVerses.getString(getArguments().getInt(ARG_SECTION_NUMBER) - 1));
                AppCompatImageView iconNews = (AppCompatImageView) rootView.findViewById(R.id.icon_news);
                // If the entry is not a resource reference, the share drawable is used instead.
                iconNews.setImageResource(arrayIcons.getResourceId(getArguments().getInt(ARG_SECTION_NUMBER) - 1, R.drawable.share));
            }
            arrayVerses.recycle();
            arrayIcons.recycle();

            RelativeLayout newsBack = (RelativeLayout) rootView.findViewById(R.id.newsbackground);
            // setBackground needs API 16; older devices use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                newsBack.setBackground(arrayBackgrounds.getDrawable(getArguments().getInt(ARG_SECTION_NUMBER) - 1));
            } else {
                newsBack.setBackgroundDrawable(arrayBackgrounds.getDrawable(getArguments().getInt(ARG_SECTION_NUMBER) - 1));
            }
            arrayBackgrounds.recycle();

            ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Finishing the host activity after starting MeusPlanosActivity keeps Back
                    // from returning to the carousel.
                    Intent intent = new Intent(getActivity(), MeusPlanosActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            ImageButton rightButton = (ImageButton) rootView.findViewById(R.id.rightGo);
            ImageButton leftButton = (ImageButton) rootView.findViewById(R.id.leftGo);

            int pages = pageCount;

            // The first page hides the left arrow, the last page hides the right arrow, and middle
            // pages show both; with a single page, page 1 hides both arrows.
            if (getArguments().getInt(ARG_SECTION_NUMBER) == 1) {
                rightButton.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.INVISIBLE);
                if (pages==1) {
                    rightButton.setVisibility(View.INVISIBLE);
                }
                rightButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Pager positions are zero-based while sections start at 1, so passing the
                        // section number selects the next page; for example, section 2 (position
                        // 1) moves to position 2.
                        newsPager.setCurrentItem((getArguments().getInt(ARG_SECTION_NUMBER)), true);
                    }
                });
            } else if (getArguments().getInt(ARG_SECTION_NUMBER) == pages) {
                rightButton.setVisibility(View.INVISIBLE);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Section − 2 is the previous page's position; for example, section 4
                        // (position 3) moves to position 2.
                        newsPager.setCurrentItem((getArguments().getInt(ARG_SECTION_NUMBER)-2), true);
                    }
                });
            } else {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        newsPager.setCurrentItem((getArguments().getInt(ARG_SECTION_NUMBER)), true);
                    }
                });
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        newsPager.setCurrentItem((getArguments().getInt(ARG_SECTION_NUMBER)-2), true);
                    }
                });
            }

            return rootView;

        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);

            final ProgressBar progressBar = view.findViewById(R.id.progressBarLoad);
            // The spinner is hidden at once, and both Picasso callbacks hide it again, so it never
            // stays visible.
            progressBar.setVisibility(View.GONE);

            ImageView newImage = view.findViewById(R.id.imagemnovidade);

            // Get the typed array
            Resources installedResources = getResources();
            TypedArray arrayImages = installedResources.obtainTypedArray(R.array.news_image_meusplanos);

            imageBaseUrl = ThemeHelper.baseUrl() + "/res/drawable/meusplanos/meusplanos";
            Log.v("Teste",imageBaseUrl +"/"+ arrayImages.getString(getArguments().getInt(ARG_SECTION_NUMBER)-1));

            // Later pages are scaled to fit the view; page 1 also uses centerInside, which keeps
            // the image's aspect ratio inside the view.
            if (getArguments().getInt(ARG_SECTION_NUMBER)>1) {
                Picasso.get().load(imageBaseUrl +"/"+ arrayImages.getString(getArguments().getInt(ARG_SECTION_NUMBER) - 1)).fit().into(newImage, new Callback() {
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                Picasso.get().load(imageBaseUrl +"/"+ arrayImages.getString(getArguments().getInt(ARG_SECTION_NUMBER) - 1)).fit().centerInside().into(newImage, new Callback() {
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            // The file name has already been read into each load request, so the array can be
            // recycled while the downloads are still running.
            arrayImages.recycle();

        }
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the news pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called to instantiate the fragment for the given page.
            // Return a NewsPageFragment (defined as a static inner class above).
            return NewsPageFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Total number of pages.
            return pageCount;
        }


    }

}
