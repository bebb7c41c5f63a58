/*
 * Wraps an OnEventClickListener as the click callback that CardAdapter's constructor takes, so the
 * events list shows PersonItem rows through CardAdapter and routes taps to the events screen.
 */
package app.base.places.nearby.adapter;

import android.app.Activity;
import android.view.View;

import com.pelnevio.bibleoffline_pt_ra.android.resources.CardAdapter;

import app.model.PersonItem;

import java.util.List;

/** The church-events list (EventsMapFragment): CardAdapter's rows, with the events screen's listener. */
public class EventsAdapter extends CardAdapter {

    public interface OnEventClickListener {
        void onEventClick(View itemView, int position);
    }

    public EventsAdapter(List<PersonItem> items, Activity activity, final OnEventClickListener listener) {
        // The method reference is bound here, so a null listener throws at construction rather
        // than on the first tap.
        super(items, activity, listener::onEventClick);
    }
}
