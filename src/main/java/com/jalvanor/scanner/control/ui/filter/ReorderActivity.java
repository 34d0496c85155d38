/*
 * The row labels and the order list move together, so position k of each always refers to the same
 * page. No result is set before the first move, so leaving earlier returns the default cancelled
 * result.
 */
package com.jalvanor.scanner.control.ui.filter;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvanor.scanner.R;

import java.util.ArrayList;

/**
 * Reorders the pages of EXTRA_PAGE_URI_LIST: a tap moves a page up by one. The result, PAGES_ORDER,
 * holds the pages' first indices in their new order.
 */
public class ReorderActivity extends ListActivity {
    final ArrayList<Integer> order = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Uri> pages = getIntent().getParcelableArrayListExtra("EXTRA_PAGE_URI_LIST");
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Labels are 1-based, while the entries in order are 0-based.
        for (int i = 0; i < pages.size(); i++) {
            order.add(i);
            adapter.add(getString(R.string.page_d, i + 1));
        }
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The top row cannot move up.
        if (position == 0) {
            return;
        }
        // E.g. order [0, 1, 2] and a tap on position 2: the value 2 is removed and inserted at 1,
        // giving [0, 2, 1].
        order.add(position - 1, order.remove(position));
        String page = adapter.getItem(position);
        adapter.remove(page);
        adapter.insert(page, position - 1);
        // The result is replaced after every move, so the caller gets the latest order.
        setResult(RESULT_OK, new Intent().putIntegerArrayListExtra("PAGES_ORDER", order));
    }
}
