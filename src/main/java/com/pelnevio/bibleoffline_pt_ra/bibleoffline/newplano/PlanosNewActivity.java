/*
 * Shows the reading-plan catalogue and the user's own plans as two tabs of a pager, with an
 * adaptive banner ad below unless ad removal was bought. The activity sets the theme from the
 * saved mode, links the pager and tabs to each other, and requests the ad once the container has
 * been laid out. Each tab is a PlanSectionFragment. Section 1 builds featured, category,
 * selected-category and all-plans lists from parallel resource arrays indexed by the same plan
 * position. Section 2 rebuilds the list of started plans with their progress every time it
 * resumes, reading "Options" preference keys built from each plan code.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CustomViewPager;
import com.pelnevio.bibleoffline_pt_ra.android.resources.MyNestedScrollView;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ListDividerDecoration;
import com.pelnevio.bibleoffline_pt_ra.android.resources.PlanItem;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.MyPlansAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.PlanItemAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CategoryAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlanosNewActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private SectionsPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    Integer mode;
    /**
     * Read from "compra_noads". When it is true, no AdView is created, so adView stays null and
     * the lifecycle methods skip it.
     */
    Boolean purchasedNoAds;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Guards against repeated ad requests, since the global layout listener can fire on every
     * layout pass.
     */
    private Boolean adRequested = false;

    /**
     * Requires adView to be created and attached. The unit id and size are set before loadAd
     * because the ad size must be fixed before loading.
     */
    private void loadBanner() {

        final AdSize adSize = computeAdSize();
        adView.setAdUnitId(getString(R.string.banner_planosbiblicos));
        adView.setAdSize(adSize);

        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.75 gives 392 after the cast truncates.
     */
    private AdSize computeAdSize() {

        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        final int widthPixels = outMetrics.widthPixels;
        final float density = outMetrics.density;
        final int adWidth = (int) (widthPixels / density);

        // The returned size's height depends on this width and on the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.app.backup.BackupManager backupManager = new android.app.backup.BackupManager(PlanosNewActivity.this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefs.edit();
        mode = prefs.getInt("modo",0);
        purchasedNoAds = prefs.getBoolean("compra_noads", false);

        // The theme is swapped before setContentView so that the layout inflates with it.
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode,false));

        setContentView(R.layout.activity_planos_new);

        Toolbar toolbar = findViewById(com.tappx.sdk.android.R.id.toolbar);
        setSupportActionBar(toolbar);

        // If there is no action bar, the exception is swallowed and the up arrow is simply not
        // shown.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            // Do nothing
        }

        // Create the adapter that will return a fragment for each of the two
        // sections of the activity.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (CustomViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);



        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // These two listeners keep the selected tab and the visible pager page in sync in both
        // directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));



        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        if (!purchasedNoAds) {
            adView = new AdView(this);
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container's background turns black only after an ad has actually loaded.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            ViewTreeObserver viewTreeObserver = adContainer.getViewTreeObserver();
            // Loading is deferred to the first global layout so that the container and display
            // metrics are ready. Later layout passes are ignored by loadBannerIfNeeded.
            viewTreeObserver.addOnGlobalLayoutListener(() -> loadBannerIfNeeded());
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad view follows the activity lifecycle through destroy, pause and resume. It is null
        // when ad removal was purchased.
        if (adView != null) adView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    /**
     * The flag is set before loading, so only the first call ever requests an ad.
     */
    private void loadBannerIfNeeded () {
        if (!adRequested) {
            adRequested = true;
            loadBanner();
        }
    }



    public class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pages are zero-based but sections are one-based. Page 0 becomes section 1, the
         * catalogue, and page 1 becomes section 2, the user's plans.
         */
        @Override
        public Fragment getItem(int position) {
            // Called to instantiate the fragment for the given page.
            return PlanSectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // This count matches the two branches in PlanSectionFragment.onCreateView.
            return 2;
        }
    }

    /**
     * A single tab's fragment. It listens for category clicks so it can refill the
     * selected-category list inside the catalogue view.
     */
    public static class PlanSectionFragment extends Fragment implements CategoryAdapter.CategoryClickListener {
        /**
         * Set only in section 1. onCategorySelected reads its views.
         */
        View rootView;
        View myPlansView;

        MyPlansAdapter myPlansAdapter;


        /**
         * Codes for the featured list come from the remote config value "plano_destaque" as a
         * comma-separated list. They are matched against the first size entries of string_cod, so
         * items appear in resource order, not list order.
         */
        private List<PlanItem> createDestaqueList(int size) {
            List<PlanItem> result = new ArrayList<>();

            // Recebe o arquivo remote config
            FirebaseRemoteConfig mFirebaseRemoteConfig;
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            // Escolhe peices destaque
            String destaque = mFirebaseRemoteConfig.getString("plano_destaque");
            // Fix para problemas com o firebase
            if (destaque.isEmpty() == true) {
                destaque = "all365day,cronologica,conhecendojesus,marriage";
            }
            // The split does not trim, so entries must have no spaces around the commas. For
            // example, "a, b" yields " b", which matches no code.
            String[] destaqueList = destaque.split(",");
            Set<String> destaqueSet = new HashSet<String>(Arrays.asList(destaqueList));


            // Defines arrays
            Resources res = getResources();
            TypedArray arrayIcon = res.obtainTypedArray(R.array.image_icon);
            TypedArray arrayFundo = res.obtainTypedArray(R.array.image_fundo);
            TypedArray arrayDegrade = res.obtainTypedArray(R.array.image_degrade);
            TypedArray arrayTitulo = res.obtainTypedArray(R.array.string_titulo);
            TypedArray arrayDescricao = res.obtainTypedArray(R.array.string_descricao);
            TypedArray arrayCod = res.obtainTypedArray(R.array.string_cod);

            // size comes from the length of image_fundo and is used as an index into every other
            // array, so none of them may be shorter.
            for (int i = 0; i < size; i++) {
                if (destaqueSet.contains(arrayCod.getString(i)) == true) {
                    Log.v("plano_destaque", arrayCod.getString(i));
                    PlanItem planItem = new PlanItem();
                    planItem.icon = VectorDrawableCompat.create(getActivity().getResources(), arrayIcon.getResourceId(i, 0), getActivity().getTheme());
                    planItem.backgroundImage = arrayFundo.getString(i);
                    planItem.position = i;
                    planItem.gradient = arrayDegrade.getDrawable(i);
                    planItem.title = arrayTitulo.getString(i);
                    planItem.description = arrayDescricao.getString(i);
                    planItem.code = arrayCod.getString(i);
                    planItem.active = false;  // Ainda nao iniciado
                    result.add(planItem);
                    // The item is added and then removed again whenever ThemeHelper.isPlanHidden
                    // reports it as hidden. As a result, hidden plans never appear in the list.
                    if (ThemeHelper.isPlanHidden(planItem.code) ) {
                        result.remove(planItem);
                    }

                }
            }
            arrayIcon.recycle(); arrayFundo.recycle(); arrayDegrade.recycle(); arrayTitulo.recycle(); arrayDescricao.recycle(); arrayCod.recycle();
            return result;
        }

        /**
         * Lists the first size plans in resource order, with hidden plans dropped in the same way
         * as the featured list.
         */
        private List<PlanItem> createAllPlansList(int size) {
            List<PlanItem> result = new ArrayList<>();
            Resources res = getResources();
            TypedArray arrayIcon = res.obtainTypedArray(R.array.image_icon);
            TypedArray arrayFundo = res.obtainTypedArray(R.array.image_fundo);
            TypedArray arrayDegrade = res.obtainTypedArray(R.array.image_degrade);
            TypedArray arrayTitulo = res.obtainTypedArray(R.array.string_titulo);
            TypedArray arrayDescricao = res.obtainTypedArray(R.array.string_descricao);
            TypedArray arrayCod = res.obtainTypedArray(R.array.string_cod);
            for (int i = 0; i < size; i++) {
                PlanItem planItem = new PlanItem();
                planItem.icon = VectorDrawableCompat.create(getActivity().getResources(), arrayIcon.getResourceId(i, 0), getActivity().getTheme());
                planItem.backgroundImage = arrayFundo.getString(i);
                planItem.position = i;
                planItem.gradient = arrayDegrade.getDrawable(i);
                planItem.title = arrayTitulo.getString(i);
                planItem.description = arrayDescricao.getString(i);
                planItem.code = arrayCod.getString(i);
                planItem.active = false;  // Ainda nao iniciado
                result.add(planItem);
                if (ThemeHelper.isPlanHidden(planItem.code) ) {
                    result.remove(planItem);
                }
            }
            arrayIcon.recycle(); arrayFundo.recycle(); arrayDegrade.recycle(); arrayTitulo.recycle(); arrayDescricao.recycle(); arrayCod.recycle();
            return result;
        }

        /**
         * A plan counts as started when "<code>_date" holds a non-zero value. Its progress is the
         * number of days y whose key "<code>_<y>_0" is true, out of the length of the array
         * resource named after the code.
         */
        private List<PlanItem> createActiveList() {

            Log.v("plano_destaque", "createListAtivo");
            SharedPreferences mPrefs = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);

            Boolean config_first = mPrefs.getBoolean("config_first", false);
            if (config_first) {
                Log.v("plano_destaque", "True");
            } else {
                Log.v("plano_destaque", "False");
            }

            List<PlanItem> result = new ArrayList<>();
            Resources res = getResources();
            TypedArray arrayIcon = res.obtainTypedArray(R.array.image_icon);
            TypedArray arrayFundo = res.obtainTypedArray(R.array.image_fundo);
            TypedArray arrayDegrade = res.obtainTypedArray(R.array.image_degrade);
            TypedArray arrayTitulo = res.obtainTypedArray(R.array.string_titulo);
            TypedArray arrayDescricao = res.obtainTypedArray(R.array.string_descricao);
            TypedArray arrayCod = res.obtainTypedArray(R.array.string_cod);
            for (int i = 0; i < arrayCod.length(); i++) {
                PlanItem planItem = new PlanItem();
                planItem.icon = VectorDrawableCompat.create(getActivity().getResources(), arrayIcon.getResourceId(i, 0), getActivity().getTheme());
                planItem.backgroundImage = arrayFundo.getString(i);
                planItem.position = i;
                planItem.gradient = arrayDegrade.getDrawable(i);
                planItem.title = arrayTitulo.getString(i);
                planItem.description = arrayDescricao.getString(i);
                planItem.code = arrayCod.getString(i);
                planItem.active = false;

                Long start_date = mPrefs.getLong(arrayCod.getString(i) + "_date", 0);

                // Se o código do plano está ativo...
                if  (start_date != 0) {
                    planItem.active = true;
                    // Calcula o quanto do plano foi completado (em %)

                    int resIdV = getResources().getIdentifier(planItem.code, "array", getActivity().getPackageName());
                    TypedArray arrayDescricaoV = res.obtainTypedArray(resIdV);

                    int completeday = 0;

                    for (int y = 0; y < arrayDescricaoV.length(); y++) {
                        if (mPrefs.getBoolean(planItem.code + "_" + y + "_" + 0, false)) {
                            completeday ++;
                        }
                    }

                    // Integer percentage that rounds down. For example, 3 of 7 days done gives
                    // 300/7 = 42.
                    planItem.progress = completeday*100/arrayDescricaoV.length();
                    arrayDescricaoV.recycle();

                    // Only started plans that are not hidden end up in the result.
                    result.add(planItem);
                    if (ThemeHelper.isPlanHidden(planItem.code) ) {
                        result.remove(planItem);
                    }
                } else if (config_first && i==(arrayCod.length()-1)) {
                    planItem.active = true;
                    planItem.progress = 50;
                }

            }
            arrayIcon.recycle(); arrayFundo.recycle(); arrayDegrade.recycle(); arrayTitulo.recycle(); arrayDescricao.recycle(); arrayCod.recycle();
            return result;
        }


        /**
         * The entry at selected in string_categorias_planos holds a comma-separated list of codes
         * for that category. The items follow that list's order, and position holds the index
         * within the category, not the resource index. The method also sets section_label3 to the
         * category name.
         */
        private List<PlanItem> createSelectedCategoryList(int selected, View rootView) {
            List<PlanItem> result = new ArrayList<>();
            Resources res = getResources();
            TypedArray array_categorias_planos = res.obtainTypedArray(R.array.string_categorias_planos);
            TypedArray array_categorias = res.obtainTypedArray(R.array.string_categorias);
            String destaque = array_categorias_planos.getString(selected);
            String[] destaqueList = destaque.split(",");
            Set<String> destaqueSet = new HashSet<String>(Arrays.asList(destaqueList));

            TypedArray arrayIcon = res.obtainTypedArray(R.array.image_icon);
            TypedArray arrayFundo = res.obtainTypedArray(R.array.image_fundo);
            TypedArray arrayDegrade = res.obtainTypedArray(R.array.image_degrade);
            TypedArray arrayTitulo = res.obtainTypedArray(R.array.string_titulo);
            TypedArray arrayDescricao = res.obtainTypedArray(R.array.string_descricao);
            TypedArray arrayCod = res.obtainTypedArray(R.array.string_cod);

            // The outer loop runs over the category's codes to keep their order. For example,
            // "b,a" puts plan b first with position 0. A code matching several resource entries
            // produces one item per match.
            for (int j = 0; j < destaqueList.length; j++) {
                for (int i = 0; i < arrayCod.length(); i++) {
                    Log.v("Click", String.valueOf(arrayCod.length()));
                    Log.v("Click", arrayCod.getString(i));
                    Log.v("Click", destaqueList[j]+ " " +destaqueList.length);

                    if (destaqueList[j].contentEquals(arrayCod.getString(i))) {
                        PlanItem planItem = new PlanItem();
                        planItem.icon = VectorDrawableCompat.create(getActivity().getResources(), arrayIcon.getResourceId(i, 0), getActivity().getTheme());
                        planItem.backgroundImage = arrayFundo.getString(i);
                        planItem.position = j;
                        planItem.gradient = arrayDegrade.getDrawable(i);
                        planItem.title = arrayTitulo.getString(i);
                        planItem.description = arrayDescricao.getString(i);
                        planItem.code = arrayCod.getString(i);
                        planItem.active = false;  // Ainda nao iniciado
                        result.add(planItem);
                        if (ThemeHelper.isPlanHidden(planItem.code) ) {
                            result.remove(planItem);
                        }

                    }
                }
            }
            TextView textView = (TextView) rootView.findViewById(R.id.section_label3);
            textView.setText(array_categorias.getString(selected));
            array_categorias_planos.recycle(); array_categorias.recycle(); arrayIcon.recycle(); arrayFundo.recycle(); arrayDegrade.recycle(); arrayTitulo.recycle(); arrayDescricao.recycle(); arrayCod.recycle();

            return result;
        }

        /**
         * Creates list of categories.
         */
        private List<PlanItem> createCategoryItems() {
            List<PlanItem> result = new ArrayList<>();

            Resources res = getResources();
            TypedArray arrayIcon = res.obtainTypedArray(R.array.string_categorias_icon);
            TypedArray arrayCor = res.obtainTypedArray(R.array.string_categorias_colors);
            TypedArray arraytitulo = res.obtainTypedArray(R.array.string_categorias);

            for (int i = 0; i < arrayIcon.length(); i++) {
                PlanItem planItem = new PlanItem();
                planItem.icon = VectorDrawableCompat.create(getActivity().getResources(), arrayIcon.getResourceId(i, 0), getActivity().getTheme());
                // The position field carries the category's colour resource id from
                // string_categorias_colors, with 1 returned when the entry has no resource.
                planItem.position = arrayCor.getResourceId(i,1);
                planItem.title = arraytitulo.getString(i);
                result.add(planItem);
            }
            arrayIcon.recycle(); arrayCor.recycle(); arraytitulo.recycle();
            return result;
        }

        /**
         * The section number is stored in the arguments bundle, which survives fragment
         * recreation.
         */
        public static PlanSectionFragment newInstance(int sectionNumber) {
            PlanSectionFragment fragment = new PlanSectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        /**
         * Builds a fresh list for the clicked category and scrolls the page so that its label sits
         * at the top.
         */
        @Override
        public void onCategorySelected(int positionv) {

            final NestedScrollView nestedScrollView = (MyNestedScrollView) rootView.findViewById(R.id.MyNestedScrollViewLayout);

            final TextView categoriesLabelAbove = (TextView) rootView.findViewById(R.id.section_label2);

            // Scroll so the selected category list starts at the top
            final int scrollViewTotal = ((View)categoriesLabelAbove.getParent().getParent()).getTop();
            // The label's top is relative to its parent. Adding the grandparent's top gives its
            // offset within the scroll content, assuming that nesting.
            final int toY = categoriesLabelAbove.getTop() + scrollViewTotal;

            nestedScrollView.scrollTo(0, 0);
            nestedScrollView.scrollTo(0, toY);


            //---------------------------
            //Clicadas
            //---------------------------
            RecyclerView categoriasCad = (RecyclerView) rootView.findViewById(R.id.recCategoriasSel);


            categoriasCad.setNestedScrollingEnabled(false);
            // Each click replaces the previous adapter with a new one built for the clicked
            // category.
            PlanItemAdapter planItemAdapterCad = new PlanItemAdapter(createSelectedCategoryList(positionv,rootView), getActivity());

            categoriasCad.setAdapter(planItemAdapterCad);

        }


        /**
         * The Main Activity for Plano has Destaques, Clicadas and all Planos.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Section 1, or any lower number, gets the catalogue layout. Any other number gets the
            // my-plans layout, which stays empty until onResume fills it.
            if (getArguments().getInt("section_number") <= 1 ) {
                rootView = inflater.inflate(R.layout.fragment_planos_new, container, false);


                // Any exception while building the lists is swallowed. The view is still returned,
                // holding whichever lists were set up before the failure.
                try {

                    //---------------------------
                    // Destaques Card
                    //---------------------------
                    RecyclerView deCard = (RecyclerView) rootView.findViewById(R.id.recDestaque);

                    deCard.setNestedScrollingEnabled(false);
                    Resources re = getResources();
                    String imagemURLs[] = re.getStringArray(R.array.image_fundo);
                    // The number of entries in image_fundo sets how many plans the featured and
                    // all-plans lists scan.
                    int size = imagemURLs.length;
                    PlanItemAdapter planItemAdapterDe = new PlanItemAdapter(createDestaqueList(size), getActivity());

                    deCard.setNestedScrollingEnabled(false);
                    deCard.setAdapter(planItemAdapterDe);


                    //---------------------------
                    //Categorias
                    //---------------------------
                    RecyclerView categoriasCard = (RecyclerView) rootView.findViewById(R.id.recCategorias);

                    categoriasCard.setNestedScrollingEnabled(false);
                    CategoryAdapter categoryAdapter = new CategoryAdapter(createCategoryItems(), getActivity());

                    // Clicking a category calls onCategorySelected on this fragment.
                    categoryAdapter.setCategoryClickListener(this);

                    categoriasCard.setNestedScrollingEnabled(false);
                    categoriasCard.setAdapter(categoryAdapter);

                    //---------------------------
                    //Clicadas
                    //---------------------------
                    RecyclerView categoriasCad = (RecyclerView) rootView.findViewById(R.id.recCategoriasSel);


                    categoriasCad.setNestedScrollingEnabled(false);
                    // Category 0 is shown until the user picks another.
                    PlanItemAdapter planItemAdapterCad = new PlanItemAdapter(createSelectedCategoryList(0,rootView), getActivity());

                    categoriasCad.setAdapter(planItemAdapterCad);



                    //---------------------------
                    // Todos
                    //---------------------------
                    RecyclerView todosCard = (RecyclerView) rootView.findViewById(R.id.recTodos);

                    todosCard.setNestedScrollingEnabled(false);
                    PlanItemAdapter planItemAdapterTodos = new PlanItemAdapter(createAllPlansList(size), getActivity());

                    todosCard.setNestedScrollingEnabled(false);
                    todosCard.setAdapter(planItemAdapterTodos);




                } catch (Exception e) {
                    // Caso contrário, para evitar o travamento
                }


                return rootView;
            } else {
                myPlansView = inflater.inflate(R.layout.fragment_planos_my_new, container, false);
                return myPlansView;
            }



        }

        @Override
        public void onResume() {
            super.onResume();

            // The list is rebuilt on every resume so that progress changed on other screens shows
            // on return.
            if ( getArguments().getInt("section_number") == 2) {
                Log.v("plano_destaque", "Refresh 123");

                RecyclerView myPlansRecyclerView = (RecyclerView) myPlansView.findViewById(R.id.recMyPlanos);
                myPlansRecyclerView.setNestedScrollingEnabled(false);
                myPlansAdapter = new MyPlansAdapter(createActiveList(), getActivity());

                // Stable ids must be enabled before the adapter is attached to the RecyclerView.
                myPlansAdapter.setHasStableIds(true);
                // The divider is added only once; otherwise each resume would stack another
                // decoration on the list.
                if (myPlansRecyclerView.getItemDecorationCount() == 0) myPlansRecyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));
                myPlansRecyclerView.setAdapter(myPlansAdapter);
            }


        }


    }

}
