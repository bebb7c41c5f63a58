/*
 * One page of the reading plan, built by newInstance with a day number in its arguments. onCreate
 * reads theme, font size and the Bible version's book names from preferences; onCreateView then
 * reads that day's entry once from Firebase Realtime Database and fills the body, title, verse and
 * verse reference views. The share button is wired only after the entry arrives; it lists the apps
 * that accept plain text and sends either a link share through the Facebook SDK dialog or the text
 * plus a fixed link to the chosen app.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ShareTargetAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.model.VerseMedia;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TalmidimFragment extends Fragment {

    private DatabaseReference dbRef;
    private SharedPreferences prefs;
    int day;
    Integer mode;
    float fontSize;
    /* View objects */
    TextView textBody;
    TextView titleText;
    TextView verseText;
    TextView verseTitleText;
    String bibleVersion;
    String[] bookNames;
    com.facebook.share.widget.ShareDialog shareDialog;
    FloatingActionButton shareButton;

    View rootView;

    /**
     * Arguments survive fragment recreation; onCreateView reads "dia_plano" back from them.
     */
    public static TalmidimFragment newInstance(String planCode, int numero) {
        TalmidimFragment fragment = new TalmidimFragment();
        Bundle args = new Bundle();
        args.putString("cod_plano", planCode);
        args.putInt("dia_plano", numero);

        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Queries the activities that handle a plain text ACTION_SEND, reverses their order and lists
     * them in a dialog through ShareTargetAdapter. Needs an attached activity, since getActivity()
     * is used directly.
     */
    public void shareText(final String share_text) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        Collections.reverse(resInfo);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.share));
        final ShareTargetAdapter adapter = new ShareTargetAdapter(getActivity(), R.layout.list_action, resInfo.toArray());
        // List of apps that can receive the text
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo item = (ResolveInfo) adapter.getItem(which);
                // A target whose package name contains "facebook" gets a link share with the text
                // as its quote, shown only when ShareDialog reports it can show link content; any
                // other target gets an explicit intent to the chosen activity with the text and
                // the fixed link on a new line.
                if (item.activityInfo.packageName.contains("facebook")){
                    if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)){
                        com.facebook.share.model.ShareLinkContent shareLinkContent = new com.facebook.share.model.ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse("https://www.amazon.com.br/gp/product/8573258306/ref=as_li_qf_asin_il_tl?ie=UTF8&tag=AFFILIATE_TAG&creative=9325&linkCode=as2&creativeASIN=8573258306&linkId=LINK_ID"))
                                .setQuote(share_text)
                                .build();
                        shareDialog.show(shareLinkContent);
                    }

                }else {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setClassName(item.activityInfo.packageName, item.activityInfo.name);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, share_text + "\n https://www.amazon.com.br/gp/product/8573258306/ref=as_li_qf_asin_il_tl?ie=UTF8&tag=AFFILIATE_TAG&creative=9325&linkCode=as2&creativeASIN=8573258306&linkId=LINK_ID");
                    getActivity().startActivity(i);
                }
            }
        });



        builder.create().show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the options menu for this fragment
        setHasOptionsMenu(true);
    }

    /** Called when the fragment is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        com.facebook.CallbackManager.Factory.create();
        // Built from this fragment so shareText can show it later.
        shareDialog = new com.facebook.share.widget.ShareDialog( this);
        //backup manager object
        BackupManager bm = new BackupManager(getActivity());
        // Same "Options" file as the activity; "versaob" falls back to the app's string resource
        // and "fonte" to 18.
        prefs = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Boolean adsRemoved = prefs.getBoolean("compra_noads", false);
        mode = prefs.getInt("modo", 0);


        bibleVersion = prefs.getString("versaob",getString(R.string.versaob));
        // Book names for the chosen version; the verse reference below indexes this array through
        // ThemeHelper.bookIndex.
        bookNames = ThemeHelper.bookNames(bibleVersion,getActivity());
        fontSize = prefs.getFloat("fonte", 18.0f);
        // Applies the saved theme to the host activity when mode is 1 or more.
        if (mode >= 1) {
            getActivity().setTheme(ThemeHelper.themeFor(mode, false));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_talmidim, container, false);

        textBody        = (TextView) rootView.findViewById(R.id.tal_texto);
        titleText       = (TextView) rootView.findViewById(R.id.tal_titulo);
        verseText       = (TextView) rootView.findViewById(R.id.tal_vertexto);
        verseTitleText  = (TextView) rootView.findViewById(R.id.tal_vertitulo);
        shareButton     = (FloatingActionButton) rootView.findViewById(R.id.shareTal);

        // Without arguments day stays 0, so the read below asks for key "000".
        if(getArguments() != null){
            day = getArguments().getInt("dia_plano");
        }

        // Carrega do Firebase o texto do dia
        dbRef = FirebaseDatabase.getInstance("https://plans-database.example/").getReference();

        // Day keys are padded to three digits: day 7 reads talmidim/dias/007 and day 120 reads
        // talmidim/dias/120.
        dbRef.child("talmidim").child("dias").child(String.format(Locale.ENGLISH, "%03d", day)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                VerseMedia talmidim = dataSnapshot.getValue(VerseMedia.class);
                // A missing entry returns early, leaving the views empty and the share button
                // without a click listener.
                if (talmidim == null) {
                    return;
                }

                // Eight trailing newlines add blank space after the body text.
                textBody.setText(talmidim.texto + "\n\n\n\n\n\n\n\n");
                textBody.setTextSize(fontSize);

                // The title repeats the three-digit day, for example "Talmidim 007".
                titleText.setText(String.format(Locale.US, "Talmidim %03d", day));
                titleText.setTextSize(fontSize);

                verseText.setText(talmidim.vtexto);
                // Verse text and reference are two points smaller than the body, for example 16
                // with the default 18.
                verseText.setTextSize(fontSize - 2);

                // Reads as book, chapter and verse: chapter 3 and verse "16" give "<book name> 3:
                // 16".
                verseTitleText.setText(String.format(Locale.US, "%s %d: %s", bookNames[ThemeHelper.bookIndex(talmidim.vlivro)], talmidim.vcap, talmidim.vver));
                verseTitleText.setTextSize(fontSize - 2);

                // The listener is set only here, so tapping share before the entry loads does
                // nothing; the shared text is the day heading plus the body without the padding.
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareText(String.format(Locale.US, "Talmidim %03d - por Ed René Kivitz\n%s", day, talmidim.texto));
                    }
                });

            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }



    @Override
    public void onResume() {
        super.onResume();
    }

}
