/*
 * Lists saved notes as cards and lets the user open the noted verse, copy the note text or share
 * it. The constructor reads the Bible version from the Options preferences and applies it as the
 * locale through ThemeHelper. onBindViewHolder stores book, chapter and verse as view tags, and
 * the click handlers read them back from the clicked view rather than from the list. Opening a
 * verse writes the location into the preferences and then starts one of two main activities.
 * Sharing goes through showShareDialog, which offers four targets.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity;
import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotesAdapter3 extends RecyclerView.Adapter<NotesAdapter3.NoteViewHolder> {
    public Context context;
    /**
     * Package-visible flag. When it is true and the list holds exactly one note, onBindViewHolder
     * makes all four action buttons invisible.
     */
    Boolean hideActions=false;
    private List<NoteItem> notes;
    ShareDialog shareDialog;
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;
    private SharedPreferences prefs;
    /**
     * Read once from key versaob, falling back to the versaob string resource, and inserted into
     * the share links.
     */
    String bibleVersion;

    public NotesAdapter3(List<NoteItem> notes, Context context) {
        this.notes = notes;
        this.context = context;
        CallbackManager.Factory.create();
        // The cast requires the Context passed in to be an Activity; any other Context throws
        // ClassCastException here.
        shareDialog = new ShareDialog((Activity) this.context);
        backupManager = new BackupManager(this.context);
        prefs =  this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        bibleVersion =prefs.getString("versaob", this.context.getString(R.string.versaob));
        ThemeHelper.applyLocale(bibleVersion,this.context);
        // A single editor is kept for the adapter's lifetime and reused by every card click.
        prefsEditor = prefs.edit();

    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, final int position) {
        NoteItem noteItem = notes.get(position);
        holder.title.setText(noteItem.title);

        // Note text is stored as HTML, so its tags are rendered as formatting rather than shown as
        // text.
        holder.noteText.setText(Html.fromHtml(noteItem.text));
        // String resource ids serve only as distinct tag keys. The click listener below reads the
        // values back with the same ids, so the keys on both sides must match.
        holder.cardView.setTag(R.string.livro, ThemeHelper.bookCode(noteItem.book));
        holder.cardView.setTag(R.string.capitulo, noteItem.chapter);
        holder.cardView.setTag(R.string.versiculo, noteItem.verse);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefsEditor.putString("livro", String.valueOf(v.getTag(R.string.livro)));
                prefsEditor.putInt("cap",  (Integer) v.getTag(R.string.capitulo));
                prefsEditor.putInt("ver",(Integer) v.getTag(R.string.versiculo));
                // commit writes synchronously, so the new location is stored before the next
                // activity starts and reads it. dataChanged then asks the backup service to back
                // up the changed data.
                prefsEditor.commit();
                backupManager.dataChanged();
                // Key escolheumenu picks the main screen: 1, which is also the default, opens
                // YourAppMainActivityDrawer, and any other value opens YourAppMainActivity.
                Integer sobAntigo = prefs.getInt("escolheumenu", 1);
                Intent browseIntent = new Intent(v.getContext(), YourAppMainActivity.class);
                if (sobAntigo == 1) {
                    browseIntent = new Intent(v.getContext(), YourAppMainActivityDrawer.class);
                }
                browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(browseIntent);

            }
        });


        // The raw note text, HTML tags included, is what gets copied, not the rendered text.
        holder.copyButton.setTag(noteItem.text);
        holder.copyButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(String.valueOf(v.getTag()));
                Snackbar.make(holder.itemView,
                        context.getString(R.string.copiarm),
                        0)
                        .show();
            }
        });
        // These share tags mirror the card tags and add the note text, which becomes the shared
        // quote or message.
        holder.shareButton.setTag(R.string.anotacoes_texto,noteItem.text);
        holder.shareButton.setTag(R.string.livro, ThemeHelper.bookCode(noteItem.book));
        holder.shareButton.setTag(R.string.capitulo, noteItem.chapter);
        holder.shareButton.setTag(R.string.versiculo, noteItem.verse);
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(String.valueOf(v.getTag(R.string.anotacoes_texto)),String.valueOf(v.getTag(R.string.livro)),(Integer)v.getTag(R.string.capitulo),(Integer)v.getTag(R.string.versiculo));
            }
        });

        // Edit and erase start as GONE for every note. In the single-note hideActions case below
        // they switch to INVISIBLE, which keeps their layout space, together with copy and share.
        holder.editButton.setVisibility(View.GONE);
        holder.eraseButton.setVisibility(View.GONE);
        if(getItemCount()==1 && hideActions){
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.copyButton.setVisibility(View.INVISIBLE);
            holder.shareButton.setVisibility(View.INVISIBLE);
            holder.eraseButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.cardnoteslayout, parent, false);

        return new NoteViewHolder(v, context);
    }


    /**
     * Copies s into a new list, so later changes to s do not reach the adapter, then redraws every
     * row.
     */
    public void setNotes(List<NoteItem> s) {
        this.notes = new ArrayList<NoteItem>();
        this.notes.addAll(s);
        notifyDataSetChanged();
    }

    /**
     * Shows a four-row chooser whose selected row index picks the target, so titles and imgs must
     * stay in the same order as the index checks below. Chapter and verse are converted to strings
     * once and reused for links and extras.
     */
    public void showShareDialog(final String textShare, final String livroShare, final int capShare, final int versShare) {
        final String capShareS = String.valueOf(capShare);
        final String versShareS = String.valueOf(versShare);
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
        Collections.reverse(activityList);
        final String[] titles = {"Facebook", "WhatsApp", this.context.getString(R.string.shareimagetext), this.context.getString(R.string.shareimageapps)};
        Integer[] imgs = {R.drawable.facebook48, R.drawable.whatsapp48, R.drawable.photos, R.drawable.more};
        ShareOptionsAdapter adapter = new ShareOptionsAdapter(this.context, titles, imgs);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.context.getString(R.string.share));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Index 0 shares a verse web link with the note as its quote. It does this only
                // when the Facebook share dialog reports that it can show link content; otherwise
                // nothing happens.
                if (item == 0) {
                    Log.i("Facebook", "Entrei no log do Facebook");
                    if (ShareDialog.canShow(
                            com.facebook.share.model.ShareLinkContent.class)) {
                        Log.i("Facebook", "Entrei no log do Facebook 2");
                        com.facebook.share.model.ShareLinkContent linkContent = new com.facebook.share.model.ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse("https://scripture-reader.example/appkja/"+ bibleVersion+"/"+livroShare+"/"+capShareS+"/"+versShareS))

                                .setQuote(textShare)
                                .build();

                        shareDialog.show(linkContent);
                    }

                }
                // Index 1 targets the WhatsApp package directly, sending the note text followed by
                // a verse link. If that app is missing, startActivity throws, the catch drops the
                // exception, and the dialog simply closes.
                if (item == 1) {
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, textShare + "\n https://scripture-reader.example/app/"+bibleVersion+"/"+livroShare+"/"+capShareS+"/"+versShareS);
                    whatsappIntent.setType("text/plain");
                    whatsappIntent.setPackage("com.whatsapp");
                    try {
                        context.startActivity(whatsappIntent);
                    } catch (Exception ex) {}
                }

                // Index 2 opens ShareImageActivity with book, chapter and verse as string extras
                // and sver set to "0".
                if (item == 2) {
                    Intent browseIntent = new Intent(context, ShareImageActivity.class);
                    browseIntent.putExtra("livrod", livroShare);
                    browseIntent.putExtra("capd", capShareS);
                    browseIntent.putExtra("verd", versShareS);
                    browseIntent.putExtra("sver", "0");

                    context.startActivity(browseIntent);
                }
                // Index 3 sends only the note text, with no link, through the system chooser.
                if (item == 3) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, textShare);
                    sendIntent.setType("text/plain");
                    try {
                        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)));
                    } catch (Exception ex) {
                    }
                }

            }
        });
        final Dialog dialog = builder.show();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override

            public void onCancel(DialogInterface dialog) {

            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override

            public void onDismiss(DialogInterface dialog) {

            }

        });
    }

    /**
     * Inner class holder that looks up the card's views once per inflation.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder  {
        protected TextView title;

        protected TextView noteText;
        protected ImageView editButton;
        protected ImageView shareButton;
        protected ImageView copyButton;
        protected ImageView eraseButton;
        protected CardView cardView;

        public NoteViewHolder(View itemView, Context context) {
            super(itemView);

            title = (TextView) itemView.findViewById(com.inmobi.ads.R.id.title);

            noteText = (TextView) itemView.findViewById(R.id.nota);
            editButton = (ImageView) itemView.findViewById(R.id.imageEdit);
            shareButton = (ImageView) itemView.findViewById(R.id.imageShare);
            copyButton = (ImageView) itemView.findViewById(R.id.imageCopy);
            eraseButton = (ImageView) itemView.findViewById(R.id.imageErase);
            cardView = (CardView) itemView.findViewById(R.id.card_view);

        }

    }


}
