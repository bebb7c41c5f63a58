/*
 * Shows saved notes as cards; from each card the user can open the note's verse, copy, share, edit
 * or delete the note. Note text is stored in the "Options" shared preferences under keyOf(item).
 * Every write is committed and then followed by backupManager.dataChanged(). Editing goes through
 * showNoteDialog. Deletion goes through NoteDeleteClickListener and DeleteConfirmListener, which
 * reach directly into this adapter's notes, prefsEditor and backupManager fields. Sharing goes
 * through shareNote and ShareTargetAdapter.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> {

    /**
     * Package-private so DeleteConfirmListener can remove entries. Indices here are the adapter
     * positions that every listener uses.
     */
    List<NoteItem> notes;
    public Context context;
    /**
     * Points to the text field of the dialog opened most recently; the save listener reads the
     * text from it.
     */
    EditText noteEditText;
    SharedPreferences.Editor prefsEditor;
    /**
     * When true and the list holds exactly one note, onBindViewHolder hides every button on that
     * card.
     */
    Boolean zeroed = false;

    /**
     * Read from the "versaob" preference, falling back to the R.string.versaob resource. Used to
     * set the locale and to build the share link.
     */
    String bibleVersion;

    BackupManager backupManager;

    ViewGroup parent;


    public class NoteViewHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected TextView noteView;
        protected ImageView editButton;
        protected ImageView shareButton;
        protected ImageView copyButton;
        protected ImageView deleteButton;
        protected CardView cardView;


        public NoteViewHolder(View v, Context context) {
            super(v);
            titleView = (TextView) v.findViewById(com.inmobi.ads.R.id.title);
            noteView = (TextView) v.findViewById(R.id.nota);
            editButton = (ImageView) v.findViewById(R.id.imageEdit);
            shareButton = (ImageView) v.findViewById(R.id.imageShare);
            copyButton = (ImageView) v.findViewById(R.id.imageCopy);
            deleteButton = (ImageView) v.findViewById(R.id.imageErase);
            cardView = (CardView) v.findViewById(R.id.card_view);
        }

    }

    AlertDialog dialog;
    ShareDialog shareDialog;

    private SharedPreferences prefs;

    /**
     * The context must be an Activity, because it is cast for ShareDialog and for starting
     * activities.
     */
    public NotesAdapter(List<NoteItem> notes, Context context, ViewGroup parent, Boolean zeroed) {
        this.notes = notes;
        this.context = context;
        this.parent = parent;
        CallbackManager.Factory.create();
        shareDialog = new ShareDialog((Activity) this.context);
        backupManager = new BackupManager(this.context);
        prefs = this.context.getSharedPreferences("Options", 0);
        bibleVersion = prefs.getString("versaob", this.context.getString(R.string.versaob));
        ThemeHelper.applyLocale(bibleVersion, this.context);
        prefsEditor = prefs.edit();
        this.zeroed = zeroed;

    }

    /**
     * An explicit key wins. Otherwise the key is built from the parts, so book 1, chapter 3, verse
     * 16 gives "anotacoes_1_3_16". Load, save and delete all use this method, so they address the
     * same entry.
     */
    private static String keyOf(NoteItem item) {
        return item.key != null ? item.key : "anotacoes_" + item.book + "_" + item.chapter + "_" + item.verse;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * Picks the note by position alone and starts the editor from the text stored in preferences,
     * not from item.text. position must be a valid index into notes.
     */
    protected void showNoteDialog(final String titulo, String msg, final int livro, final int cap, final int ver, final View v, final int position) {
        String texto = prefs.getString(keyOf(notes.get(position)), "");
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(com.google.ads.mediation.inmobi.R.layout.custom_dialog,
                (ViewGroup) v.findViewById(R.id.layout_root));
        Button btnCancel = (Button) layout.findViewById(R.id.btncancel);
        ImageView btnSave = (ImageView) layout.findViewById(R.id.btnsave);

            btnSave.setColorFilter(ThemeHelper.attrColor(context, com.google.ads.mediation.inmobi.R.attr.colorAccent));

        ImageView btnDelete = (ImageView) layout.findViewById(R.id.btndelete);
        ImageView btnCopy = (ImageView) layout.findViewById(R.id.btncopy);
        ImageView btnShare = (ImageView) layout.findViewById(R.id.btnshare);
        // The dialog layout also has delete, share and copy buttons; here only cancel and save are
        // shown.
        btnCancel.setVisibility(View.VISIBLE);
        btnDelete.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        btnCopy.setVisibility(View.GONE);
        noteEditText = (EditText) layout.findViewById(R.id.txtanotacoes);
        noteEditText.setText(texto);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        builder.setView(layout);
        dialog = builder.create();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is computed again from notes.get(position) at save time. The item's text
                // is then updated, and notifyItemChanged with the item as payload rebinds only
                // that card.
                prefsEditor.putString(keyOf(notes.get(position)), noteEditText.getText().toString());
                prefsEditor.commit();
                backupManager.dataChanged();
                dialog.cancel();
                NoteItem item = notes.get(position);
                item.text = noteEditText.getText().toString();
                notifyItemChanged(position, item);
            }
        });
        dialog.show();

    }
    @Override
    public void onBindViewHolder(NoteViewHolder noteViewHolder, final int i) {

        final NoteItem item = notes.get(i);

        noteViewHolder.titleView.setText(item.title);
        noteViewHolder.noteView.setText(item.text);
        // The card and share button store the book key from ThemeHelper.bookCode. The edit button
        // stores the raw book number, because showNoteDialog builds the preference key from the
        // number.
        noteViewHolder.cardView.setTag(R.string.livro, ThemeHelper.bookCode(item.book));
        noteViewHolder.cardView.setTag(R.string.capitulo, item.chapter);
        noteViewHolder.cardView.setTag(R.string.versiculo, item.verse);
        // Stores the book code, chapter and verse as "livro", "cap" and "ver", then opens the main
        // screen. When "escolheumenu" is 1, which is also its default, the drawer variant opens
        // instead.
        noteViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prefsEditor.putString("livro", String.valueOf(v.getTag(R.string.livro)));
                prefsEditor.putInt("cap", (Integer) v.getTag(R.string.capitulo));
                prefsEditor.putInt("ver", (Integer) v.getTag(R.string.versiculo));
                prefsEditor.commit();
                backupManager.dataChanged();
                Integer escolheumenu = prefs.getInt("escolheumenu", 1);
                Intent intent = new Intent(context, YourAppMainActivity.class);
                 if (escolheumenu==1) {
                    intent = new Intent(context, YourAppMainActivityDrawer.class);

                 }
                ((Activity)context).startActivity(intent);

            }
        });

        // The copy text is fixed at bind time; after a save, notifyItemChanged rebinds the card
        // and refreshes it.
        noteViewHolder.copyButton.setTag(item.text);
        noteViewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
                clipboard.setText(String.valueOf(v.getTag()));
                Snackbar.make(noteViewHolder.itemView, context.getString(R.string.copiarm), Snackbar.LENGTH_LONG).show();
            }
        });

        // The tag holds the note's preference key, which DeleteConfirmListener removes from
        // preferences.
        noteViewHolder.deleteButton.setTag(keyOf(item));
        noteViewHolder.deleteButton.setOnClickListener(new NoteDeleteClickListener(this, noteViewHolder));

        noteViewHolder.shareButton.setTag(R.string.anotacoes_texto, item.text);
        noteViewHolder.shareButton.setTag(R.string.livro, ThemeHelper.bookCode(item.book));
        noteViewHolder.shareButton.setTag(R.string.capitulo, item.chapter);
        noteViewHolder.shareButton.setTag(R.string.versiculo, item.verse);
        noteViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(String.valueOf(v.getTag(R.string.anotacoes_texto)),  String.valueOf(v.getTag(R.string.livro)), (Integer) v.getTag(R.string.capitulo), (Integer) v.getTag(R.string.versiculo));

            }
        });


        noteViewHolder.editButton.setTag(R.string.anotacoes_texto, item.text);
        noteViewHolder.editButton.setTag(R.string.livro, item.book);
        noteViewHolder.editButton.setTag(R.string.capitulo, item.chapter);
        noteViewHolder.editButton.setTag(R.string.versiculo, item.verse);
        noteViewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses getAdapterPosition() at click time rather than i, because deletions shift
                // the positions of later cards.
                showNoteDialog(context.getString(R.string.anotacoes), context.getString(R.string.eanotacoes), (Integer) v.getTag(R.string.livro), (Integer) v.getTag(R.string.capitulo), (Integer) v.getTag(R.string.versiculo), v, noteViewHolder.getAdapterPosition());

            }
        });

        Log.v("NOTAS", "itemcount "+getItemCount());
        Log.v("NOTAS", "zerou "+zeroed);


        // With zeroed set and a single note, the card keeps only its tap-to-open action, because
        // all four buttons are hidden.
        if ((getItemCount() == 1) && (zeroed)) {
            noteViewHolder.editButton.setVisibility(View.INVISIBLE);
            noteViewHolder.deleteButton.setVisibility(View.INVISIBLE);
            noteViewHolder.shareButton.setVisibility(View.INVISIBLE);
            noteViewHolder.copyButton.setVisibility(View.INVISIBLE);
        } else {
            noteViewHolder.editButton.setVisibility(View.VISIBLE);
            noteViewHolder.deleteButton.setVisibility(View.VISIBLE);
            noteViewHolder.shareButton.setVisibility(View.VISIBLE);
            noteViewHolder.copyButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.cardnoteslayout, parent, false);
        return new NoteViewHolder(itemView, context);
    }


    /**
     * Copies the given notes into a new ArrayList, so later removals leave the caller's list
     * untouched, and then redraws every card.
     */
    public void replaceNotes(List<NoteItem> notes) {
        this.notes = new ArrayList<>();
        this.notes.addAll(notes);
        notifyDataSetChanged();
    }


    /**
     * Lists the activities that accept a text/plain ACTION_SEND, in the reverse of the order the
     * package manager returns them. If the chosen package name contains "facebook", the SDK share
     * dialog opens with a link built from bibleVersion and the last three arguments, and with the
     * note as the quote; nothing happens if that dialog cannot be shown. Any other target receives
     * an explicit intent carrying the note as EXTRA_TEXT.
     */
    public void shareNote(String text, String assuntonota, Integer livro, Integer cap) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        Collections.reverse(resInfo);
        Log.v("Share", resInfo.toString());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
        dialog.setTitle(this.context.getString(R.string.share));
        ShareTargetAdapter adapter = new ShareTargetAdapter((Activity) this.context, R.layout.list_action, resInfo.toArray());
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // id is the row index in the dialog list, which is the same as the index in the
                // array passed to ShareTargetAdapter.
                ResolveInfo ri = (ResolveInfo) adapter.getItem(id);

                Log.v("Share", ri.activityInfo.packageName);
                if (ri.activityInfo.packageName.contains("facebook")) {
                    if (ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
                        com.facebook.share.model.ShareLinkContent.Builder builder = new com.facebook.share.model.ShareLinkContent.Builder();
                        builder.setContentUrl(Uri.parse("https://verse-share.example/appkja/" + bibleVersion + "/" + assuntonota + "/" + String.valueOf(livro) + "/" + String.valueOf(cap)));
                        builder.setQuote(text);
                        com.facebook.share.model.ShareLinkContent content = builder.build();
                        shareDialog.show(content);
                    }

                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    ((Activity) context).startActivity(intent);
                }
            }
        });
        AlertDialog d = dialog.create();
        d.show();
    }


}
