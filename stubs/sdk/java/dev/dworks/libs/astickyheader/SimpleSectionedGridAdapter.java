// Stand-in for the astickyheader library: wraps an adapter and puts a header cell before each section.
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

public class SimpleSectionedGridAdapter extends BaseAdapter {

    public static class Section {
        final int firstPosition;
        final CharSequence title;

        /** firstPosition: where the section starts in the wrapped adapter. */
        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final Context context;
    private final BaseAdapter base;
    private final int headerLayoutRes, headerTextViewId;
    private Section[] sections = new Section[0];

    public SimpleSectionedGridAdapter(Context context, BaseAdapter base, int headerLayoutRes, int headerId, int headerTextViewId) {
        this.context = context;
        this.base = base;
        this.headerLayoutRes = headerLayoutRes;
        this.headerTextViewId = headerTextViewId;
    }

    /** Nothing to take from the grid: a header is one cell. */
    public void setGridView(GridView gridView) { }

    /** Sections in the order of their first positions. */
    public void setSections(Section[] sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    /** The section whose header is at this position, or null for a cell of the wrapped adapter. */
    private Section header(int position) {
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].firstPosition + i == position) { return sections[i]; }
        }
        return null;
    }

    /** The wrapped adapter's position of a cell that is not a header. */
    private int basePosition(int position) {
        int headers = 0;
        while (headers < sections.length && sections[headers].firstPosition + headers < position) { headers++; }
        return position - headers;
    }

    @Override public int getCount() { return base.getCount() + sections.length; }
    @Override public boolean areAllItemsEnabled() { return false; }
    @Override public int getViewTypeCount() { return base.getViewTypeCount() + 1; }

    @Override
    public Object getItem(int position) {
        Section section = header(position);
        return section != null ? section : base.getItem(basePosition(position));
    }

    @Override
    public long getItemId(int position) {
        return header(position) != null ? -1 - position : base.getItemId(basePosition(position));
    }

    @Override
    public boolean isEnabled(int position) {
        return header(position) == null && base.isEnabled(basePosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return header(position) != null ? base.getViewTypeCount() : base.getItemViewType(basePosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section section = header(position);
        if (section == null) { return base.getView(basePosition(position), convertView, parent); }
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(headerLayoutRes, parent, false);
        ((TextView) view.findViewById(headerTextViewId)).setText(section.title);
        return view;
    }
}
