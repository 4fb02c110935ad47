/*
 * Robolectric tests of the search screen, driven through its views: typed text brings suggestions
 * from the suggestion service, the search key saves the keyword and hands over to the category
 * screen, and history rows, clear and cancel change shared app state. The stored history is one
 * string of keywords joined by "|", newest first. Each test seeds it with app.saveKeyword before
 * opening the screen and reads it back with app.getKeyword. History taps and cancel also set
 * app.searchKeyword and app.categoryReload, which the tests check.
 */
package com.talvovio.tmk.browse;

import static com.talvovio.tmk.browse.HomeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.RequestWatch;
import com.talvovio.tmk.ShopTest;
import com.talvovio.tmk.ui.CategoryActivity;
import com.talvovio.tmk.ui.SearchActivity;

import org.junit.Test;

/** Issue 5, job 3: search with suggestions, history and cancel. */
public class SearchTest extends ShopTest {

    /**
     * Text of the row at a position of a suggestion or history list.
     * findViewHolderForAdapterPosition gives null for a row not yet laid out, so each caller first
     * waits for that holder.
     */
    private static String row(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvSelect_Item)).getText().toString();
    }

    @Test
    public void typingShowsSuggestionsFromTheSuggestionServiceAndATapFillsTheBox() {
        SearchActivity search = open(SearchActivity.class);
        EditText input = search.findViewById(R.id.edtSearch_Keyword);
        RecyclerView suggestions = search.findViewById(R.id.rvSearch_Key_Sel);
        input.setText("T恤");
        // Suggestions come in from another thread, so the test waits until the list is shown and
        // its first row is bound before reading it.
        waitUntil(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, suggestions.getAdapter().getItemCount());
        assertEquals("圆领纯棉T恤", row(suggestions, 0));
        // While suggestions are shown the history panel is hidden; the tap below brings it back.
        assertEquals(View.GONE, search.findViewById(R.id.clSearch_History_bg).getVisibility());

        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("圆领纯棉T恤", input.getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.clSearch_History_bg).getVisibility());
    }

    @Test
    public void searchSavesTheKeywordAndOpensCategoryFilteredByIt() {
        app.saveKeyword("保温杯");
        SearchActivity search = open(SearchActivity.class);
        EditText input = search.findViewById(R.id.edtSearch_Keyword);
        input.setText("T恤");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The new keyword goes in front of the seeded one: "T恤" + "|" + "保温杯".
        assertEquals("T恤|保温杯", app.getKeyword());
        // Submitting finishes the search screen, unlike a history tap, which leaves it open.
        assertTrue(search.isFinishing());
        Intent toCategory = next(search);
        assertEquals(CategoryActivity.class.getName(), toCategory.getComponent().getClassName());

        // Category is opened with the intent search started, and must list only the one matching
        // product and show the keyword.
        CategoryActivity cat = open(CategoryActivity.class, toCategory);
        RecyclerView list = cat.findViewById(R.id.rvCategory_List);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null && "圆领纯棉T恤".equals(title(list, 0).getText().toString()));
        TextView keyword = cat.findViewById(R.id.edtSKeyword);
        assertEquals("T恤", keyword.getText().toString());
        keyword.performClick();
        assertEquals(SearchActivity.class.getName(), next(cat).getComponent().getClassName());
    }

    @Test
    public void historyTapClearAndCancel() {
        // The two seeded entries become two history rows: "T恤" at position 0 and "面膜" at 1.
        app.saveKeyword("T恤|面膜");
        SearchActivity search = open(SearchActivity.class);
        RecyclerView history = search.findViewById(R.id.rvSearch_Key_History);
        View historyTitle = search.findViewById(R.id.clSearch_History_Title);
        assertEquals(View.VISIBLE, historyTitle.getVisibility());
        waitUntil(() -> history.findViewHolderForAdapterPosition(1) != null);
        assertEquals("面膜", row(history, 1));
        history.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A history tap sets the keyword and the reload flag, starts the category screen and
        // leaves search open.
        assertEquals("面膜", app.searchKeyword);
        assertTrue(app.categoryReload);
        assertEquals(CategoryActivity.class.getName(), next(search).getComponent().getClassName());
        assertFalse(search.isFinishing());

        // Clear empties the stored history and the list's adapter, and hides the history title.
        search.findViewById(R.id.tvSearch_History_Clear).performClick();
        assertEquals("", app.getKeyword());
        assertEquals(0, history.getAdapter().getItemCount());
        assertEquals(View.GONE, historyTitle.getVisibility());

        // cancel with an empty box drops the keyword, and Category must reload
        app.categoryReload = false;
        search.findViewById(R.id.tvSearch_Cancel).performClick();
        assertEquals("", app.searchKeyword);
        assertTrue(app.categoryReload);
        assertEquals(CategoryActivity.class.getName(), next(search).getComponent().getClassName());
        assertTrue(search.isFinishing());
    }

    @Test
    public void aKeywordInsideAnotherEntryOrAnEmptySearchLeavesTheOtherEntriesWhole() {
        app.saveKeyword("圆领T恤|面膜");
        SearchActivity search = open(SearchActivity.class);
        EditText input = search.findViewById(R.id.edtSearch_Keyword);
        input.setText("T恤");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "T恤" is contained in "圆领T恤", yet that entry stays whole next to the new one. An entry
        // that merely contains the new keyword is neither dropped nor cut.
        assertEquals("T恤|圆领T恤|面膜", app.getKeyword());

        // A second screen submits an empty box; a third one is opened only to read the history it
        // shows.
        search = open(SearchActivity.class);
        ((EditText) search.findViewById(R.id.edtSearch_Keyword)).setText("");
        ((EditText) search.findViewById(R.id.edtSearch_Keyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView history = open(SearchActivity.class).findViewById(R.id.rvSearch_Key_History);
        waitUntil(() -> history.findViewHolderForAdapterPosition(2) != null);
        // Still three rows in the same order: the empty search added no entry and removed none.
        assertEquals(3, history.getAdapter().getItemCount());
        assertEquals("圆领T恤", row(history, 1));
        assertEquals("面膜", row(history, 2));
    }

    @Test
    public void suggestionsAreFetchedOffTheMainThread() {
        // Android refuses network access on the main thread: note the threads that asked for suggestions
        try (RequestWatch suggest = new RequestWatch(uri -> uri.getHost().equals("suggest.taobao.com"), false)) {
            SearchActivity search = open(SearchActivity.class);
            RecyclerView suggestions = search.findViewById(R.id.rvSearch_Key_Sel);
            ((EditText) search.findViewById(R.id.edtSearch_Keyword)).setText("面膜");
            waitUntil(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.findViewHolderForAdapterPosition(0) != null);
            assertEquals("补水保湿面膜", row(suggestions, 0));
            // The watch's senders are the threads that sent requests to the suggestion host; the
            // main looper's thread must not be among them.
            assertFalse(suggest.senders.contains(Looper.getMainLooper().getThread()));
        }
    }
}
