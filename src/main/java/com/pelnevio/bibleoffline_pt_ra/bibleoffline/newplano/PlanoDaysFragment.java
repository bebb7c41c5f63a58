package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CardItem;
import com.pelnevio.bibleoffline_pt_ra.android.resources.DaysAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One day tab of a plan's overview: the day's readings (entry "day" of the plan's array, readings
 * separated by ';', each "book_chapter[_firstVerse[_lastVerse]]"), each with a check box stored in
 * "Options" under "<plan>_<day>_<reading>". Days that open with a devotional get a first row
 * stored under "<plan>_devotional_<day>". Tapping a row opens the step (DaysAdapter).
 */
public class PlanoDaysFragment extends Fragment implements DaysAdapter.DayItemMarker {
    private static final String ARG_PLAN = "plano";
    private static final String ARG_DAY = "dia";

    private DaysAdapter adapter;

    public static PlanoDaysFragment newInstance(String planCode, int day) {
        PlanoDaysFragment fragment = new PlanoDaysFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PLAN, planCode);
        args.putInt(ARG_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    /** Whether the day opens with a devotional row (every day, the first day, or each week's first day up to day 84). */
    static boolean hasDevotionalRow(String planCode, int day) {
        return ThemeHelper.isDevotionalPlan(planCode)
                || (ThemeHelper.hasDevotionalOnFirstDay(planCode) && day == 0)
                || (ThemeHelper.hasWeeklyDevotional(planCode) && day % 7 == 0 && day <= 84);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_plano_days, container, false);
        RecyclerView list = root.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new DaysAdapter(new ArrayList<>(), requireContext(), this);
        list.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so steps marked read on other screens show checked.
        adapter.items.clear();
        adapter.items.addAll(createItems());
        adapter.notifyDataSetChanged();
    }

    private List<CardItem> createItems() {
        String planCode = requireArguments().getString(ARG_PLAN);
        int day = requireArguments().getInt(ARG_DAY);
        SharedPreferences prefs = requireContext().getSharedPreferences("Options", 0);
        int arrayId = getResources().getIdentifier(planCode, "array", requireContext().getPackageName());
        String[] days = getResources().getStringArray(arrayId);
        String[] names = ThemeHelper.bookNames(prefs.getString("versaob", "kja"), requireContext());

        List<CardItem> items = new ArrayList<>();
        if (hasDevotionalRow(planCode, day)) {
            String key = planCode + "_devotional_" + day;
            items.add(item(getString(R.string.devotional_plan), key, prefs.getBoolean(key, false), planCode, day, days.length));
        }
        String[] readings = days[day].split(";");
        for (int k = 0; k < readings.length; k++) {
            String[] parts = readings[k].split("_");
            String title = names[ThemeHelper.bookIndex(parts[0])] + " " + parts[1];
            if (parts.length >= 3) title += ":" + parts[2] + (parts.length >= 4 ? "-" + parts[3] : "");
            String key = planCode + "_" + day + "_" + k;
            items.add(item(title, key, prefs.getBoolean(key, false), planCode, day, days.length));
        }
        return items;
    }

    private static CardItem item(String title, String key, boolean checked, String planCode, int day, int dayCount) {
        CardItem item = new CardItem();
        item.title = title;
        item.extra = key;
        item.enabled = checked;
        item.category = planCode;
        item.position = day;
        item.count = dayCount;
        return item;
    }
}
