/*
 * Exercises the two adapters behind the book picker without any activity. The book list is
 * filtered, and its one row is bound and clicked. The chapter grid is bound against a saved read
 * mark and the current chapter. Views are inflated into a bare FrameLayout parent. Clicks are
 * caught through one-element arrays that the anonymous listeners write into.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The book list and the chapter grid that the book picker (LivroActivity) rests on. */
@RunWith(RobolectricTestRunner.class)
public class BookPickerAdaptersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one book row. The title is the display name, the status holds the book code, and the
     * link holds a letter avatar made from the first two characters of the name. A name shorter
     * than two characters would throw.
     */
    private static CardItem book(String name, String code) {
        CardItem item = new CardItem();
        item.title = name;
        item.status = code;
        item.link = new LetterAvatarDrawable(name.substring(0, 2), 0xff1565c0);
        return item;
    }

    @Test
    public void aFilteredBookRowReportsItsOwnBookCode() {
        List<CardItem> books = new ArrayList<>();
        books.add(book("Gênesis", "01O"));
        books.add(book("Salmos", "19O"));
        final String[] clicked = new String[1];
        BookListAdapter adapter = new BookListAdapter(books, new BookListAdapter.BookClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The listener reads the book code from the clicked view's tag. The bound row must
                // therefore carry its own item's code, not the code of whatever sat at that
                // position before filtering.
                clicked[0] = String.valueOf(v.getTag());
            }
        });
        List<CardItem> found = new ArrayList<>();
        found.add(books.get(1));
        // After updateItems the adapter sees only the filtered list. Position 0 is then Salmos,
        // not Gênesis, and the count drops from 2 to 1.
        adapter.updateItems(found);
        assertEquals(1, adapter.getItemCount());

        FrameLayout parent = new FrameLayout(context);
        BookListAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Salmos", holder.nameView.getText().toString());
        // assertSame requires the row to show the item's own drawable instance, not a copy.
        assertSame(found.get(0).link, holder.imageView.getDrawable());
        holder.itemView.performClick();
        assertEquals("19O", clicked[0]);
    }

    @Test
    public void readChaptersAreMarkedAndTheCurrentOneIsBold() {
        // Marks chapter 2 of book 19O as read and stores 1 under "cap". commit writes
        // synchronously, so the adapter sees both values when it binds.
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
                .putBoolean("read_19O_2", true).putInt("cap", 1).commit();
        final int[] clicked = {-1};
        // The grid has three chapters. Positions are zero-based and labels one-based. Position 0
        // shows "1", which is bold and has no read mark. Position 1 is chapter 2, whose read image
        // is visible.
        ChapterNumberAdapter adapter = new ChapterNumberAdapter(3, 0, true, context, "19O",
                new ChapterNumberAdapter.ChapterClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        clicked[0] = position;
                    }
                });
        FrameLayout parent = new FrameLayout(context);
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder((ChapterNumberAdapter.ChapterViewHolder) first, 0);
        RecyclerView.ViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder((ChapterNumberAdapter.ChapterViewHolder) second, 1);

        TextView firstText = first.itemView.findViewById(R.id.text);
        assertEquals("1", firstText.getText().toString());
        // Masking the style with BOLD accepts any bold face, including bold italic.
        assertEquals(android.graphics.Typeface.BOLD, firstText.getTypeface().getStyle() & android.graphics.Typeface.BOLD);
        assertEquals(View.GONE, first.itemView.findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, second.itemView.findViewById(R.id.image).getVisibility());
        // The click goes to the text view inside the cell. The listener receives the zero-based
        // position 1, not the label 2.
        second.itemView.findViewById(R.id.text).performClick();
        assertEquals(1, clicked[0]);
    }
}
