/*
 * Shows saved verse bookmarks as cards, one per VerseInfo in the list, and wires each card's
 * actions. Tapping the card stores the book, chapter and verse in the "Options" preferences and
 * opens one of two main screens. The copy icon puts the verse on the clipboard, the share icon
 * opens a picker of text-sharing apps, and the erase icon starts the confirm-and-delete flow in
 * BookmarkDeleteClickListener and ConfirmDeleteListener. Those two reach back into this adapter's
 * context, prefsEditor, backupManager and removeItem. The Context passed in must be an Activity,
 * since it is cast for dialogs and screen launches.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.ClipboardManager;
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
import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.List;

public class BookmarkItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final Context context;
    /**
     * Typed as Object, but each entry is cast to VerseInfo when bound; an entry of any other type
     * leaves its row unbound.
     */
    private List<Object> items;
    ViewGroup parent;
    ShareDialog shareDialog;
    BackupManager backupManager;
    private SharedPreferences prefs;
    String language;
    /**
     * One editor is shared by card taps and deletes; each writes with commit before
     * backupManager.dataChanged asks for a backup of the changed preferences.
     */
    SharedPreferences.Editor prefsEditor;

    public BookmarkItemAdapter(Context context, List<Object> items, ViewGroup parent) {
        this.context = context;
        this.items = items;
        this.parent = parent;
        CallbackManager.Factory.create();
        // The cast fails at construction if context is not an Activity.
        this.shareDialog = new ShareDialog((Activity)context);;
        backupManager = new BackupManager(context);
        this.prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        // The "versaob" preference, falling back to the string resource of the same name, picks
        // the language; it is applied to the context and later becomes part of the share link.
        this.language = prefs.getString("versaob", context.getString(R.string.versaob));
        ThemeHelper.applyLocale(this.language, context);
        this.prefsEditor = prefs.edit();
        boolean buy_noads = this.prefs.getBoolean("compra_noads", false);

        String amareloTitle = this.prefs.getString("MarkerAmarelo", context.getString(R.string.amarelo));
        String vermelhoTitle = this.prefs.getString("MarkerVermelho", context.getString(R.string.vermelho));
        String verdeTitle = this.prefs.getString("MarkerVerde", context.getString(R.string.verde));
        String azulTitle = this.prefs.getString("MarkerAzul", context.getString(R.string.azul));
        String laranjaTitle = this.prefs.getString("MarkerLaranja", context.getString(R.string.laranja));
        String rosaTitle = this.prefs.getString("MarkerRosa", context.getString(R.string.rosa));
        String roxoTitle = this.prefs.getString("MarkerRoxo", context.getString(R.string.roxo));

    }

    public class BookmarkViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView note;
        private TextView typeLabel;
        private ImageView imageShare;
        private ImageView imageCopy;
        private ImageView imageErase;
        private FloatingActionButton colorMarker;

        protected CardView cardView;

        BookmarkViewHolder(View itemView) {
            super(itemView);
            colorMarker = itemView.findViewById(R.id.colorMarker);
            title = itemView.findViewById(R.id.title);
            note = itemView.findViewById(R.id.nota);
            typeLabel = itemView.findViewById(R.id.typeLabel);
            imageShare = itemView.findViewById(R.id.imageShare);
            imageCopy = itemView.findViewById(R.id.imageCopy);
            imageErase = itemView.findViewById(R.id.imageErase);
            cardView = itemView.findViewById(R.id.card_view);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every eighth position (0, 8, 16 and so on) reports type 1 and the rest report 0; for
        // example 17 % 8 = 1 gives 0.
        return position % 8 == 0 ? 1 : 0;
    }

    /**
     * Removes by index, reports the removal, then marks rows from position onward as changed so
     * they rebind and their delete listeners, which keep their bound position, get current
     * positions. For example, with 5 bookmarks, removing 2 leaves 4 and marks the range from 2. If
     * remove throws, such as for a position past the end, the whole list is refreshed instead.
     */
    public void removeItem(int position) {
        try {
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size());
        }catch (Exception e){
            notifyDataSetChanged();
            e.printStackTrace();
        }
    }

    /**
     * Lists each activity that accepts a plain-text ACTION_SEND, in reversed query order, in a
     * dialog built on ShareTargetAdapter; the chosen target gets texto2, while reference, chapter
     * and verse only form the link.
     */
    public void shareNote(final String texto2, final String reference, final Integer chapter, final Integer verse) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        Collections.reverse(activityList);
        Log.v("Share", activityList.toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.share));
        final ShareTargetAdapter adapter = new ShareTargetAdapter((Activity) context, R.layout.list_action, activityList.toArray());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                ResolveInfo selectedItem = (ResolveInfo) adapter.getItem(item);

                Log.v("Share", selectedItem.activityInfo.packageName);
                // A package whose name contains "facebook" gets a link post instead of plain text;
                // if ShareDialog cannot show link content, the pick does nothing.
                if (selectedItem.activityInfo.packageName.contains("facebook")) {
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent.Builder content = new ShareLinkContent.Builder();
                        // The link is the base address followed by language, reference, chapter
                        // and verse; for chapter 3, verse 16 it ends in "/3/16", and a null
                        // Integer turns into "null".
                        content.setContentUrl(Uri.parse("https://verses.example/app/" + language + "/" + reference + "/" + String.valueOf(chapter) + "/" + String.valueOf(verse)));
                        content.setQuote(texto2);
                        ShareLinkContent content2 = content.build();
                        shareDialog.show(content2);
                    }
                } else {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    // An explicit intent to the picked activity skips the system chooser.
                    share.setClassName(selectedItem.activityInfo.packageName, selectedItem.activityInfo.name);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, texto2);
                    ((Activity) context).startActivity(share);
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Any failure while binding, such as an item that is not a VerseInfo, is swallowed,
        // leaving the views with whatever they last showed.
        try {
            final BookmarkViewHolder h = (BookmarkViewHolder) holder;
            VerseInfo verseInfo = (VerseInfo) items.get(position);
            h.title.setText(verseInfo.getBookName());
            // Html.fromHtml renders markup in the verse text; the copy and share tags below use
            // the unrendered string.
            h.note.setText(Html.fromHtml(verseInfo.getText()));
            h.typeLabel.setText(verseInfo.getAbbreviation());

            // getColor is a packed colour int for the marker tint.
            h.colorMarker.setBackgroundTintList(ColorStateList.valueOf(verseInfo.getColor()));
            // Keyed setTag needs resource ids as keys, so string resource ids serve as the keys
            // for book code, chapter and verse.
            h.cardView.setTag(R.string.livro, ThemeHelper.bookCode(verseInfo.getBook()));
            h.cardView.setTag(R.string.capitulo, verseInfo.getChapter());
            h.cardView.setTag(R.string.versiculo, verseInfo.getVerse());
            h.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View vOnClick) {
                    try {
                        // commit writes synchronously, so the place is stored before the new
                        // screen starts.
                        prefsEditor.putString("livro", String.valueOf(vOnClick.getTag(R.string.livro)));
                        // The (int) casts need Integer tags; a missing or other-typed tag throws,
                        // and the catch below drops the tap without a message.
                        prefsEditor.putInt("cap", (int) vOnClick.getTag(R.string.capitulo));
                        prefsEditor.putInt("ver", (int) vOnClick.getTag(R.string.versiculo));
                        prefsEditor.commit();
                        backupManager.dataChanged();
                        Intent toy2 = new Intent(context, YourAppMainActivity.class);
                        // escolheumenu defaults to 1, which picks the drawer screen; any other
                        // value keeps YourAppMainActivity.
                        Integer menu = prefs.getInt("escolheumenu", 1);

                        if (menu == 1) {

                            toy2 = new Intent(context, YourAppMainActivityDrawer.class);

                        }
                        ((Activity) context).startActivity(toy2);
                    } catch (Exception e) {

                    }
                }

            });
            h.imageCopy.setTag(verseInfo.getBookName() + ". " + verseInfo.getText());
            h.imageCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ClipboardManager clipboard = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(String.valueOf(v.getTag()));
                    // A duration of 0 is Snackbar.LENGTH_LONG.
                    Snackbar.make(h.itemView, context.getString(R.string.copiarm), 0).show();
                }
            });

            // This tag is the bookmark's prefs key, type_book_chapter_verse, for example
            // "R_1_3_5". ConfirmDeleteListener removes that key.
            h.imageErase.setTag(verseInfo.getType() + "_" + verseInfo.getBook() + "_" + verseInfo.getChapter() + "_" + verseInfo.getVerse());
            // position is fixed when the row is bound; removeItem's range notification rebinds
            // later rows, so their listeners are rebuilt with updated positions.
            h.imageErase.setOnClickListener(new BookmarkDeleteClickListener(this, position));

            h.imageShare.setTag(R.string.anotacoes_texto, verseInfo.getBookName() + ". " + verseInfo.getText());
            h.imageShare.setTag(R.string.livro, ThemeHelper.bookCode(verseInfo.getBook()));
            h.imageShare.setTag(R.string.capitulo, verseInfo.getChapter());
            h.imageShare.setTag(R.string.versiculo, verseInfo.getVerse());


            h.imageShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The Integer casts match the chapter and verse tags set just above.
                    shareNote(String.valueOf(v.getTag(R.string.anotacoes_texto)), String.valueOf(v.getTag(R.string.livro)), (Integer) v.getTag(R.string.capitulo), (Integer) v.getTag(R.string.versiculo));

                }
            });

        } catch (Exception e) {

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every view type gets the same cardbookmarklayout card, so type 1 rows look like the
        // rest.
        View v2 = inflater.inflate(R.layout.cardbookmarklayout, parent,
                false);
        holder = new BookmarkViewHolder(v2);
        return holder;
    }


}
