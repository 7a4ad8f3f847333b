package com.pelnenix.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.pelnenix.appRlu4oSX2JZ.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private List<Section> sections;

    public static class Section<T>
    {
        String title;
        List<T> list;
        
        public Section(String title, List list)
        {
            this.title = title;
            this.list = list;            
        }
        
        public String getTitle() {
            return title;
        }
        
        public List<T> getList() 
        {
            return list;
        }        
    }
    
    public SectionedRecyclerViewAdapter()
    {        
        sections = new ArrayList<>();
    }

    public List<Section> getSections() {
        return sections;
    }

    /**
     * Matches on title only; a null title throws instead of returning false.
     */
    public boolean sectionsContains(String title) {
        for(Section section : sections) {
            if(title.equals(section.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Override in subclass if you want an offset amount before the sections start
     * @return the offset amount
     */
    public int getOffSet() {
        return 0;
    }

    /**
     * This method returns whether the specified position is the Header position
     * @param position
     * @return
     */
    public final boolean isHeader(int position)
    {
        if(position >= 0)
        {
            int sectionIndexAndRelativePosition[] = getSectionIndexAndRelativePosition(position);
            // A relative position of -1 marks a section header.
            return sectionIndexAndRelativePosition[1] == -1;
        }
        return false;
    }

    /**
     * This method returns the section index and relative position of the given
     * PlainPosition
     * @param itemPosition
     * @return integer array of the section index (index 0) and the relative
     * position inside that section (index 1), -1 meaning the section header
     */
    private int[] getSectionIndexAndRelativePosition(int itemPosition)
    {
        // Check offset
        if(itemPosition - getOffSet() >= 0) {

            // Locks the sections list so that lookups during iteration run against a consistent
            // list, provided writers lock it too.
            synchronized (sections)
            {
                int offset = getOffSet();
                int relativePosition = itemPosition - offset;
                int sectionCount = 0;
                for(Section section : sections)
                {
                    // Each section takes size + 1 positions: one header, then its items. Relative
                    // position 0 is the header, so the item index is relativePosition - 1.
                    if(relativePosition <= section.getList().size())
                    {
                        return new int[] {sectionCount, relativePosition - 1};
                    }
                    // Skip past this section's header and items. For sizes [2, 3], position 4
                    // gives 4 - 3 = 1, which is the first item of section 1, returned as {1, 0}.
                    relativePosition -= section.getList().size() + 1;
                    sectionCount++;
                }
                // Past the last section, the section index equals sections.size() and the leftover
                // position is returned unchanged.
                return new int[] {sectionCount, relativePosition};
            }

        } else {
            // Positions before the offset report section -1; onBindViewHolder treats these as
            // offset views.
            return new int[] {-1, itemPosition};
        }
    }

    /**
     * Total number of items in data set.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public final int getItemCount() {

        int count = 0;
        // Sections with zero items add neither a header nor items. The position lookup iterates
        // the sections list instead and counts a header for every section, so the two only agree
        // when that list and getItemCount(int) describe the same non-empty sections.
        for (int i = 0; i < getSectionCount(); i++) {

            int itemCount = getItemCount(i);
            if (itemCount > 0) {
                count += (itemCount + 1);
            }
        }

        // Example: item counts [2, 0, 3] with offset 1 give (2 + 1) + (3 + 1) + 1 = 8.
        return count + getOffSet();
    }

    @Override
    public int getItemViewType(final int position) {
        if (isHeader(position)) {
            return getHeaderViewType(position);
        } else {
            final int[] sectionAndRelativePosition = getSectionIndexAndRelativePosition(position);
            // The last argument is the adapter position minus the offset and minus one per header
            // up to and including this section.
            return getItemViewType(sectionAndRelativePosition[0],
                    sectionAndRelativePosition[1],
                    position -
                    (sectionAndRelativePosition[0] + 1) -
                    getOffSet());
        }
    }

    public int getHeaderViewType(int section) {
        return R.layout.list_header;
    }

    public int getItemViewType(int section, int relativePosition, int cursorPosition) {
        return RecyclerView.INVALID_TYPE;
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
     * position.
     * <p>
     * Do not use the final {@code onBindViewHolder(ViewHolder, int)} in this class, override the
     * {@code onBindViewHolder(ViewHolder, int, int)}, {@code onBindHeaderViewHolder} and
     * {@code onBindOffsetViewHolder} methods to bind the view to the data in the respective
     * methods. SectionedRecyclerViewAdapter handles setting the position of the views for you.
     */
    @Override
    @Deprecated
    public final void onBindViewHolder(VH holder, int position) {

        StaggeredGridLayoutManager.LayoutParams layoutParams = null;
        // Grid params are replaced with staggered params so that setFullSpan can be called on
        // them; other layout params are left untouched.
        if(holder.itemView.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            // This ensures that we can set FullSpanValue on items regardless of the Layout Manager
            layoutParams = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                    StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
        } else if(holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        }

        int[] sectionAndRelativePosition = getSectionIndexAndRelativePosition(position);


        if(sectionAndRelativePosition[0] == -1 && getOffSet() > 0) {
            // It is not a section. It is an offset view
            if(layoutParams != null) layoutParams.setFullSpan(false);
            onBindOffsetViewHolder(holder);
        } else {
            // Headers are set to full span. Offset views and items are set to not full span.
            if (sectionAndRelativePosition[1] == -1) {
                if(layoutParams != null) layoutParams.setFullSpan(true);
                onBindHeaderViewHolder(holder, sectionAndRelativePosition[0]);
            } else {
                if(layoutParams != null) layoutParams.setFullSpan(false);
                onBindViewHolder(holder, sectionAndRelativePosition[0], sectionAndRelativePosition[1]);
            }
        }

        // Update Layout Manager (if necessary)
        if (layoutParams != null) {
            holder.itemView.setLayoutParams(layoutParams);
        }

    }

    /*
     * Final so that subclasses bind through the section based methods only.
     */
    @Override
    public final void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        // Payload-aware binding goes through super, which reaches the position-based bind and its
        // section dispatch.
        super.onBindViewHolder(holder, position, payloads);
    }

    // =================================
    // Methods Intended to be Implemented
    // =================================

    public abstract int getSectionCount();
    public abstract int getItemCount(int section);
    public void onBindOffsetViewHolder(VH holder) {}
    public abstract void onBindHeaderViewHolder(VH holder, int section);
    public abstract void onBindViewHolder(VH holder, int section, int relativePosition);
}
