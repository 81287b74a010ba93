/*
 * Gives an AppCompatActivity the list handling of a list activity. Subclasses supply the ListView
 * id, the view is looked up lazily on first use, and item clicks are forwarded to an overridable
 * onListItemClick hook.
 */
package com.gardetix.modelo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

abstract public class ActionBarListActivity extends AppCompatActivity {
    private ListView listView;

    private void initListView() {
        // Must run after the layout holding this id has been set; before then findViewById returns
        // null and the exception below fires.
        listView = (ListView) findViewById(getListViewId());
        if (listView == null)
            throw new RuntimeException("ListView cannot be null. Please set a valid ListViewId");
        listView.setOnItemClickListener(new ItemClickForwarder());

    }

    protected ListView getListView() {
        if (listView == null) {
            initListView();
        }
        return listView;
    }

    abstract protected int getListViewId();

    /**
     * Does nothing by default; subclasses override it to react to taps.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    private final class ItemClickForwarder implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }

    }

}
