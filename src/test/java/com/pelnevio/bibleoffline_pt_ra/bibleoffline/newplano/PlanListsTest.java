/*
 * Checks the plan browser and an online plan's day view through Robolectric. The first test marks
 * all365day started with one reading done and pascoa started, opens the browser and finds its two
 * pages' lists by section number. The second writes one day of an online plan to Firestore and
 * opens the welcome screen, waiting until its tabs appear. Both lay lists out by hand so row views
 * can be read by position.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plan browser: every plan but the hidden ones, and the started ones under "my plans". */
@RunWith(RobolectricTestRunner.class)
public class PlanListsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", 0);

    /**
     * measure(0, 0) passes UNSPECIFIED, and the 480 by 4000 layout then binds the rows that fit;
     * rows beyond that have no holder.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        // Throws NullPointerException for a position with no bound row, so callers lay the list
        // out first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.string_titulo))
                .getText().toString();
    }

    @Test
    public void theBrowserListsTheVisiblePlansAndMyPlansShowsTheStartedOneWithItsProgress() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Both start dates are now, so each plan is on its first day; all365day_0_0 marks the
        // first reading of day 0.
        prefs.edit().putLong("all365day_date", System.currentTimeMillis()).putBoolean("all365day_0_0", true)
                .putLong("pascoa_date", System.currentTimeMillis()).commit();
        PlanosNewActivity activity = Robolectric.buildActivity(PlanosNewActivity.class,
                new Intent(context, PlanosNewActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView all = null;
        RecyclerView mine = null;
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // Pages whose view is not yet created are skipped; section 1 holds every plan and any
            // other section is taken as my plans.
            if (page.getView() == null) continue;
            if (page.requireArguments().getInt("section_number") == 1) all = page.getView().findViewById(R.id.recTodos);
            else mine = page.getView().findViewById(R.id.recMyPlanos);
        }
        laidOut(all);
        // Four visible plans. pascoa is started too, yet my plans is expected to hold one row, so
        // a start date alone does not put a plan there.
        assertEquals(4, all.getAdapter().getItemCount());
        assertEquals("A Bíblia em um ano", title(all, 0));
        assertEquals("Casamento", title(all, 3));
        all.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReflexaoTextoActivityAnimation.class.getName(), opened.getComponent().getClassName());
        // The plan id travels as EXTRA_PLANO, and the screen opened is the plan overview.
        assertEquals("all365day", opened.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO));

        laidOut(mine);
        assertEquals(1, mine.getAdapter().getItemCount());
        assertEquals("A Bíblia em um ano", title(mine, 0));
        // One counted day out of the three that all365day has in PlanRulesTest is 33.3 percent,
        // shown as 33%.
        assertEquals("33%", ((TextView) mine.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.plan_percent)).getText().toString());
    }

    private static java.util.Map<String, Object> line(Object... pairs) {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException and a
        // repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void anOnlinePlanShowsOneTabADayWithTheDaysStepsFromFirestore() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Day document 000 holds two steps keyed linha00 and linha01: a text step whose title map
        // has only an en entry, and a verse step given by book, chapter and verse range.
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("planos").document("internet_teste")
                .collection("dias").document("000").set(line(
                        "linha00", line("cod", "texto", "titulo", line("en", "Boas-vindas"),
                                "texto", line("pt", "Bem-vindo ao plano.")),
                        "linha01", line("cod", "versiculo", "livro", "43N", "cap", "1", "ver", "1-3")));
        Intent intent = new Intent(context, com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation.class);
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "internet_teste");
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, "Teste");
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_PROGRESS, "2");
        android.app.Activity activity = Robolectric.buildActivity(
                com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation.class, intent).setup().get();
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabanim_tabs);
        // At least 20 rounds always run so late results still land; after that waiting goes on
        // only while no tab exists, up to 500 rounds.
        for (int i = 0; i < 500 && (i < 20 || tabs.getTabCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Two tabs are expected even though only the day 000 document is written.
        assertEquals(2, tabs.getTabCount());
        Fragment day = ((androidx.appcompat.app.AppCompatActivity) activity).getSupportFragmentManager().getFragments().get(0);
        RecyclerView steps = laidOut(day.requireView().findViewById(R.id.myList));
        assertEquals(2, steps.getAdapter().getItemCount());
        // The verse step's label is built from its book, chapter and verse range, and the text
        // step shows its en title.
        String[] expected = {"Boas-vindas", "João 1:1-3"};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i], ((TextView) steps.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.textViewBook)).getText().toString());
        }
    }
}
