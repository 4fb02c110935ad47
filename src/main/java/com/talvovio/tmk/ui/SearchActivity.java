/*
 * Search entry screen. It shows past keywords, stored as one '|'-separated string through
 * app.getKeyword and app.saveKeyword, and fetches live suggestions from an external suggestion
 * endpoint as the user types. Typed text schedules a lookup one second later on a worker thread.
 * The reply is parsed on the main thread into the shared suggestions list, and a message to
 * SearchHandler swaps the history panel for the suggestion list. Submitting a search, tapping a
 * history entry or cancelling all hand off to CategoryActivity through app.searchKeyword, with
 * app.categoryReload telling it whether to reload.
 */
package com.talvovio.tmk.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.KeywordAdapter;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.MyLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    private EditText searchInput;

    private TextView cancelButton;

    private RecyclerView suggestionView;

    private KeywordAdapter historyAdapter;

    private KeywordAdapter suggestionAdapter;

    private ConstraintLayout historyLayout;

    private List<String> suggestions;

    private List<String> historyList;

    /**
     * All saved keywords joined by '|', with the newest first after each search. It is kept in
     * step with app.saveKeyword.
     */
    private String history;

    /**
     * Mode passed to the history adapter; the suggestion adapter is built with 0.
     */
    private final int historyMode = 1;

    /**
     * Receives the message sent after suggestions are parsed; it is created last in onCreate.
     */
    private SearchHandler handler;

    /**
     * Accessors used by SearchHandler, which reaches the activity only through its weak reference.
     */
    public ConstraintLayout getHistoryLayout() {
        return historyLayout;
    }

    public RecyclerView getSuggestionView() {
        return suggestionView;
    }

    public KeywordAdapter getSuggestionAdapter() {
        return suggestionAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        try {

            searchInput = (EditText)findViewById(R.id.edtSearch_Keyword);
            searchInput.addTextChangedListener(this.searchWatcher);
            // The watcher is attached first, so setting the saved keyword here already schedules a
            // suggestion lookup for it.
            searchInput.setText(app.searchKeyword);

            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        String keywords = v.getText().toString().trim();

                        // Bars on both sides make only a whole entry match, so the keyword moves
                        // to the front and other entries stay as they are.
                        history = "|" + history + "|";

                        // With history "shoes|hat|bag" and keyword "hat", the wrapped
                        // "|shoes|hat|bag|" becomes "|shoes|bag|", then "hat|shoes|bag|", and the
                        // trailing bar is cut to give "hat|shoes|bag". A new keyword "cap" on
                        // history "a" gives "cap|a".
                        history = history.replace("|" + keywords + "|", "|");

                        history = keywords + history;

                        if (history.endsWith("|")) {

                            history = history.substring(0, history.length() - 1);
                        }

                        app.saveKeyword(history);

                        // CategoryActivity is told to reload only when the keyword differs from
                        // the one it last used.
                        app.categoryReload = !app.searchKeyword.equals(keywords);

                        app.searchKeyword = keywords;

                        openActivity(CategoryActivity.class);

                        // Errors while hiding the keyboard are ignored, so the activity still
                        // finishes.
                        try {
                            InputMethodManager imm = (InputMethodManager)SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //隐藏键盘
                        }
                        catch (Exception e) {
                        }
                        finish();
                    }

                    return false;
                }
            });

            cancelButton = findViewById(R.id.tvSearch_Cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String keywords = searchInput.getText().toString().trim();

                    // Only an emptied field clears the stored keyword. Otherwise the previous
                    // search keyword is kept unchanged and CategoryActivity is reopened as it was.
                    if (TextUtils.isEmpty(keywords)) {

                        app.categoryReload = !app.searchKeyword.equals(keywords);
                        app.searchKeyword = "";
                    }

                    openActivity(CategoryActivity.class);
                    finish();
                }
            });

            history = app.getKeyword();

            historyList = new ArrayList<>();

            // split takes a regex, so the bar is escaped. Empty pieces, such as those from "x|" or
            // an empty history, are skipped.
            String[] entries = history.split("\\|");

            for (String entry : entries) {

                if (!TextUtils.isEmpty(entry)) {

                    historyList.add(entry);
                }
            }

            RecyclerView historyView = findViewById(R.id.rvSearch_Key_History);
            // The history title and the history adapter are set up only when there is at least one
            // saved keyword.
            if (historyList.size() > 0) {

                ((ConstraintLayout)findViewById(R.id.clSearch_History_Title)).setVisibility(View.VISIBLE);

                MyLayoutManager manager = new MyLayoutManager();
                manager.setAutoMeasureEnabled(true);
                historyView.setLayoutManager(manager);

                historyAdapter = new KeywordAdapter(this, historyList, historyMode);
                historyAdapter.setListener(new KeywordAdapter.KeywordListener() {
                    @Override
                    public void onItemClick(View view, int i) {

                        // A history tap always forces a reload, even if the keyword is unchanged,
                        // and this activity stays open.
                        String keyword = historyList.get(i);

                        app.searchKeyword = keyword;

                        app.categoryReload = true;

                        openActivity(CategoryActivity.class);
                    }
                });
                historyView.setAdapter(historyAdapter);
            }

            historyLayout = findViewById(R.id.clSearch_History_bg);

            TextView clearText = findViewById(R.id.tvSearch_History_Clear);
            clearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clears the list, the stored string and the in-memory copy together, so a
                    // later search does not write the old entries back.
                    historyList.clear();

                    historyAdapter.notifyDataSetChanged();

                    app.saveKeyword("");
                    history = "";

                    ((ConstraintLayout)findViewById(R.id.clSearch_History_Title)).setVisibility(View.GONE);
                }
            });

            suggestionView = (RecyclerView)findViewById(R.id.rvSearch_Key_Sel);

            LinearLayoutManager manager = new LinearLayoutManager(this);
            suggestionView.setLayoutManager(manager);

            suggestions = new ArrayList<>();

            suggestionAdapter = new KeywordAdapter(this, suggestions, 0);
            suggestionAdapter.setListener(new KeywordAdapter.KeywordListener() {
                @Override
                public void onItemClick(View view, int i) {

                    // Picking a suggestion only fills the field; the search itself still needs the
                    // IME search action.
                    String keywords = suggestions.get(i);

                    searchInput.setText(keywords);

                    historyLayout.setVisibility(View.VISIBLE);

                    suggestionView.setVisibility(View.GONE);
                }
            });
            suggestionView.setAdapter(suggestionAdapter);

            handler = new SearchHandler(this);
        }
        catch (Exception e) {
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Each non-empty change schedules its own lookup one second later, and earlier lookups
            // are not cancelled, so several replies may arrive and each one refills the list. An
            // empty field shows the history again instead.
            try
            {
                final String keyword = searchInput.getText().toString().trim();

                if (!TextUtils.isEmpty(keyword)) {

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            final String url = "https://suggest.taobao.com/sug?q=" + TextUtil.encodeUrl(keyword)
                                    + "&code=utf-8&area=c2c&nick=&sid=null&callback=jsonp11";
                            // The request runs on a worker thread; its reply is handled back on this
                            // handler's (the main) thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final String response = app.httpGet(url);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                suggestions.clear();

                                                // The reply is JSONP: the JSON between the first '('
                                                // and the first ')' holds a "result" array whose
                                                // items are arrays, and element 0 of each is the
                                                // suggestion text. For
                                                // jsonp11({"result":[["hat","120"]]}) the list gets
                                                // "hat".
                                                int start = response.indexOf('(');
                                                int end = response.indexOf(')');
                                                String jsonStr = response.substring(start + 1, end);
                                                JSONObject json = new JSONObject(jsonStr);
                                                JSONArray array = json.getJSONArray("result");
                                                for (int i = 0; i < array.length(); i++) {

                                                    String strKw = array.getString(i);
                                                    JSONArray pair = new JSONArray(strKw);
                                                    suggestions.add(pair.getString(0));
                                                }

                                                // The list is filled on the main thread; the message
                                                // then asks SearchHandler to show it and refresh the
                                                // adapter.
                                                Message msg = SearchActivity.this.handler.obtainMessage();
                                                msg.what = 1;
                                                SearchActivity.this.handler.sendMessage(msg);
                                            }
                                            catch (Exception ex) {
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }, 1000);
                } else {

                    historyLayout.setVisibility(View.VISIBLE);
                    suggestionView.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Created on the main thread in onCreate, so handleMessage runs there. Message 1 is the only
     * one handled: it hides the history, shows the suggestion list and tells its adapter the data
     * changed.
     */
    private class SearchHandler extends Handler {

        public final WeakReference<SearchActivity> activityRef;

        public SearchHandler(SearchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            SearchActivity activity = activityRef.get();
            switch (msg.what)
            {
                case 1:
                    activity.getHistoryLayout().setVisibility(View.GONE);
                    activity.getSuggestionView().setVisibility(View.VISIBLE);
                    activity.getSuggestionAdapter().notifyDataSetChanged();
                    break;
            }
        }
    }
}
