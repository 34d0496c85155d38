/*
 * Lists the pages of one document by number, looking the document up by the id given in its
 * intent.
 */
package com.jalvanor.scanner.control.ui.page_list;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.jalvanor.scanner.R;
import com.jalvanor.scanner.model.Document;
import com.jalvanor.scanner.model.DocumentManager;

/**
 * The pages of the document INTENT_KEY_DOCUMENT_ID.
 */
public class PageListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Document document = DocumentManager.getInstance().getRootDocument()
                .findById(getIntent().getStringExtra("INTENT_KEY_DOCUMENT_ID"));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        if (document != null) {
            for (int i = 0; i < document.getChildren().size(); i++) {
                // One entry per child, in file-name order, with labels formatted with 1, 2, 3 and
                // so on.
                adapter.add(getString(R.string.page_d, i + 1));
            }
        }
        setListAdapter(adapter);
    }
}
