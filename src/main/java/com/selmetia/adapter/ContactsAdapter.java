package com.selmetia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selmetia.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * This is the adapter class for the contacts view
 * 
 *
 */
@SuppressWarnings("deprecation")
public class ContactsAdapter extends SimpleCursorAdapter implements SectionIndexer {

    //The global states
    private boolean selectionMode = false;

    // number of rows in the cursor
    private int cursorCount = 0;

    private int lastIndex = 0;

    // stores the state of the check boxes
    public HashMap<String, Boolean> checkedItems = new HashMap<String, Boolean>();

    private Context context = null;

    Cursor cursor = null;

    public int checkedCount = 0;

    private String defaultStatus = "";
    private String inviteStatus = "";

    //The string used for the alphabet indexing
    private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    //The section indexer
    private AlphabetIndexer indexer;
    //Stores item positions for the section indexer
    private Map<Integer, Integer> sectionPositions;
    //Stores item offsets for the section indexer
    private Map<Integer, Integer> sectionOffsets;
    private int[] sections;

    /**
     * 
     * Constructor for the contact adapter
     * 
     * @param context the context for the view
     * @param c the database cursor
     * @param layout the XML layout being used
     * @param mode a boolean that specifies the selection mode
     */
    public ContactsAdapter(Context context, Cursor c, int layout, boolean mode) {
        // The from/to arrays are empty, so super.bindView binds no columns; every field is set in
        // bindView.
        super(context, layout, c, new String[] {

        }, new int[] {

        }, 0);

        this.context = context;
        this.selectionMode = mode;
        cursor = c;
        buildSections();

        defaultStatus = context.getString(R.string.hf_default_status);
        inviteStatus = context.getString(R.string.hf_invite_status);

    }

    // this functions swaps the cursor and rebuilds the cache for the indexing
    @Override
    public void changeCursor(Cursor c) {
        super.changeCursor(c);
        this.cursor = c;
        buildSections();
    }

    // this functions build the cache for the indexing
    private void buildSections() {

        // Selection state is reset on every cursor change.
        checkedItems = new HashMap<String, Boolean>();
        // Without a cursor the list is empty (getCount gives 0), so there is nothing to index.
        if (cursor == null)
            return;
        cursorCount = cursor.getCount();
        // AlphabetIndexer expects the cursor sorted by contact_name; the sections below depend on
        // that order.
        indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("contact_name"), alphabet);

        sectionPositions = new TreeMap<Integer, Integer>();
        sectionOffsets = new HashMap<Integer, Integer>();

        int offsetCounter = 0;
        // Walking backwards leaves each section mapped to the index of its first row. For rows
        // A,A,B this gives A->0 and B->2.
        for (int i = super.getCount() - 1; i >= 0; i--) {
            sectionPositions.put(indexer.getSectionForPosition(i), i);
        }

        // The TreeMap keeps sections in ascending order, so each section's offset is the number of
        // headers before it: A->0, B->1.
        sections = new int[sectionPositions.keySet().size()];
        for (Integer i : sectionPositions.keySet()) {
            sectionOffsets.put(i, offsetCounter);
            sections[offsetCounter] = i;
            offsetCounter++;
        }

        for (Integer i : sectionPositions.keySet()) {
            // Header position = first row + offset, so A->0 and B->3; the list reads [A, row0,
            // row1, B, row2].
            sectionPositions.put(i, sectionPositions.get(i) + sectionOffsets.get(i));
        }

        //If selectionMode is on, load the 'checked' array
        if (selectionMode) {
            loadCheckedItems();
        }

        checkedCount = 0;
    }

    // this functions marks all items as not selected
    private void loadCheckedItems() {
        // The cursor position is restored afterwards so the scan does not disturb binding.
        int pos = cursor.getPosition();

        //Cache all 'unchecked' contacts
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                checkedItems.put(id, false);
            } while (cursor.moveToNext());
        }

        cursor.moveToPosition(pos);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));
        String status = cursor.getString(cursor.getColumnIndex("user_status"));

        // An empty status falls back to the default text for app users (flag 1) and to the invite
        // text for everyone else.
        if (status == null || status.length() == 0) {
            int appUser = cursor.getInt(cursor.getColumnIndex("data_contact_app_user"));
            if (appUser == 1) {
                status = defaultStatus;
            } else {
                status = inviteStatus;
            }
        }

        String id = cursor.getString(cursor.getColumnIndex("_id"));

        // setting the contact id as the tag of the view
        view.setTag(id);

        ((TextView) view.findViewById(R.id.id_tv_ContactName)).setText(contactName);
        ((TextView) view.findViewById(R.id.id_tv_ContactStatus)).setText(status);

        CheckBox selectedCB = (CheckBox) view.findViewById(R.id.id_cb_ContactSelected);

        if (selectionMode) {
            if (selectedCB.getVisibility() != View.VISIBLE) {
                selectedCB.setVisibility(View.VISIBLE);
            }

            // gets the check status from the Hashmap
            boolean checked = checkedItems.get(id) == null ? false : checkedItems.get(id);

            if (checked) {
                selectedCB.setChecked(true);
            } else {
                selectedCB.setChecked(false);
            }

        } else {
            if (selectedCB.getVisibility() != View.GONE) {
                selectedCB.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.view_contact_row, null);
    }

    @Override
    public int getCount() {
        // One extra row per section header; an empty cursor gives 0 without counting headers. The
        // A,A,B example gives 3 + 2 = 5.
        return super.getCount() != 0 ? super.getCount() + sections.length : 0;
    }

    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == 0) {
            // Maps a list position to a cursor row: position 4 is in section B with offset 1, so
            // row 4 - 1 - 1 = 2.
            return super.getItem(position - sectionOffsets.get(getSectionForPosition(position))
                    - 1);
        } else {
            return null;
        }
    }

    @Override
    public int getPositionForSection(int section) {
        int ret = -1;
        int superCount = 0;
        // A section with no contacts snaps forward to the next section that has one; past the last
        // section the result is getCount().
        if (!sectionOffsets.containsKey(section)) {
            //Reverse lookup here.
            //Treat section as alphabetPosition, increment until a match is found
            int alphabetPos = 0;
            int sectionsSize = sections.length;
            while (alphabetPos < sectionsSize) {

                if (section <= sections[alphabetPos]) {
                    break;
                }

                alphabetPos++;
            }

            if (alphabetPos == sectionsSize) {
                // no section at or after the requested one
                ret = getCount();
            } else {
                superCount = indexer.getPositionForSection(sections[alphabetPos]);
                ret = superCount + sectionOffsets.get(sections[alphabetPos]);
            }
        } else {
            superCount = indexer.getPositionForSection(section);
            // The indexer gives the first cursor row of the section; adding its offset turns that
            // into the header's list position (B: 2 + 1 = 3).
            ret = superCount + sectionOffsets.get(section);
        }
        return ret;
    }

    @Override
    public int getSectionForPosition(int position) {
        int startPos = 0;

        int alphSize = sections.length;
        while (startPos < alphSize) {
            // Finds the last section whose header is at or before position. Needs at least one
            // section, which holds whenever getCount() is above 0.
            if (position < sectionPositions.get(sections[startPos])) {
                break;
            }
            startPos++;
        }
        return sections[startPos - 1];
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the header position of a section is type 1; every other position is a data row.
        return position == getPositionForSection(getSectionForPosition(position)) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let convertView be recycled only between rows of the same kind.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        if (getItemViewType(position) == 1) {
            view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.view_list_header, parent, false);
            }
            ((TextView) view.findViewById(R.id.id_tv_ListHeader)).setText((String) getSections()[getSectionForPosition(position)]);
        } else {
            view = super.getView(position - sectionOffsets.get(getSectionForPosition(position)) - 1, convertView, parent);
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked or selected.
        return getItemViewType(position) != 1;
    }

    // this function selects all the list elements
    public void selectAll() {
        // Only ids already in checkedItems are marked, and those are filled only in selection
        // mode.
        Set<String> keySet = checkedItems.keySet();
        Iterator<String> it = keySet.iterator();

        String key;
        while (it.hasNext()) {
            key = it.next();
            checkedItems.put(key, true);
        }
    }
}
