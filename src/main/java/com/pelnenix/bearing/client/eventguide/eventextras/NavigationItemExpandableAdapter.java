/*
 * Feeds the side navigation's expandable list, with one group per section model and one child row
 * per item in that model. The models are kept in a fixed order: switch event, home, my items,
 * event guide. Any that are null are skipped, so group positions move down to fill the gaps. The
 * adapter observes every model and redraws the list whenever one notifies. Header views and
 * expand/collapse events are delegated to the group's model, while child rows are drawn by the
 * shared view binder from each item's JSON.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pelnenix.bearing.client.global.controller.list.binder.JSONViewBinder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Concrete adapter for data in the side navigation.
 *
 */

public class NavigationItemExpandableAdapter extends BaseExpandableListAdapter implements Observer {
    
    /*
     * Config
     */
    private JSONViewBinder viewBinder;

    /*
     * Data
     */
    private List<NavigationItemsModel> models;
    /**
     * Kept apart from the models list because getLaunchItem looks up launch items only in the
     * event-guide section.
     */
    private final EventGuideItemsModel eventGuideItemsModel;

    /**
     * Map between the resources for headerViews and the index of that resource. We use this to help
     * determine the count of different header layouts for and index to the getGroupType.
     */
    private Map<Integer, Integer> headerLayoutRes;
    private ColorSetter colorSetter;
    
    /**
     * Constructors
     */
    
    public NavigationItemExpandableAdapter(NavigationItemViewBinder viewBinder,
        SwitchEventItemsModel switchEventItemsModel,
        HomeItemsModel homeItemsModel,
        MyItemsModel myItemsModel,
        EventGuideItemsModel eventGuideItemsModel) {
        this.viewBinder = viewBinder;
        this.models = new ArrayList<NavigationItemsModel>();
        
        if (switchEventItemsModel != null) {
            this.models.add(switchEventItemsModel);
        }
        
        if (homeItemsModel != null) {
            this.models.add(homeItemsModel);
        }
        
        if (myItemsModel != null) {
            this.models.add(myItemsModel);
        }
        
        this.eventGuideItemsModel = eventGuideItemsModel;
        if (eventGuideItemsModel != null) {
            this.models.add(eventGuideItemsModel);
        }
        
        // Each model gets this adapter as an observer, so any model's notification reaches
        // update() and refreshes the whole list.
        for (int i = 0; i < this.models.size(); i++) {
            NavigationItemsModel model = this.models.get(i);
            model.addObserver(this);
        }
        
        // Map header ids to a type (int)
        int typeIndex = 0;
        headerLayoutRes = new HashMap<Integer, Integer>();
        // Gives each distinct header layout a dense type index in group order; for example,
        // layouts A, B, A become types 0, 1, 0 with a type count of 2, which is the range the list
        // view expects from getGroupType.
        for (int i = 0; i < this.getGroupCount(); i++) {
            int layoutRes = ((NavigationItemsModel)this.getGroup(i)).getHeaderViewLayoutRes();
            if (!headerLayoutRes.containsKey(layoutRes)) {
                headerLayoutRes.put(layoutRes, typeIndex);
                typeIndex++;
            }
        }
        
        // A default instance so that header binding always has a color setter until setColorSetter
        // replaces it.
        colorSetter = new ColorSetter();
    }
    
    /*
     * Configuration
     */
    public void setColorSetter(ColorSetter colorSetter) {
        this.colorSetter = colorSetter;
    }
    
    /*
     * BaseAdapter Methods
     */
    
    @Override
    public int getGroupCount() {
        return this.models.size();
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        NavigationItemsModel model = this.models.get(groupPosition);
        return model.getCount();
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        return this.models.get(groupPosition);
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        NavigationItemsModel model = this.models.get(groupPosition);
        return model.getItem(childPosition);
    }
    
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // group number plus the children of all preceding groups plus the child position
        int result = groupPosition + 1;
        for (int i = 1; i <= groupPosition; i++) {
            result += this.getChildrenCount(i - 1);
        }
        
        return result + childPosition;
    }
    
    @Override
    public boolean hasStableIds() {
        // The ids are derived from current positions and child counts, so they shift when a
        // model's contents change.
        return false;
    }
    
    /**
     * Returns the header view for the group. When login is disabled, the switch event header
     * goes back to all events on tap and opens the debug screen on a long press.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        NavigationItemsModel model = (NavigationItemsModel) this.getGroup(groupPosition);
        
        View view = model.bindHeaderView(inflater, convertView, parent, this.colorSetter, isExpanded);
        
        // The touch handling is attached only when login is disabled and only to the switch-event
        // header; every other header keeps the default behaviour.
        if (!(new OpenedEvent()).isLoginEnabled()) {
            if (model instanceof SwitchEventItemsModel) {
                final Context context = view.getContext();
                
                view.setOnTouchListener(new View.OnTouchListener() {
                    
                    // A hold longer than 5000 ms, measured from ACTION_DOWN to ACTION_UP, counts
                    // as a long press.
                    int LONG_PRESS_TIMEOUT = 5000;
                    long pressStarted = -1;
                     
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean consumed = false;
                        switch (event.getActionMasked()) {
                        
                            case MotionEvent.ACTION_DOWN:
                                // Consuming ACTION_DOWN is what makes the view deliver the
                                // matching ACTION_UP to this listener.
                                consumed = true;
                                pressStarted = System.currentTimeMillis();
                            break;
                            case MotionEvent.ACTION_UP:
                                
                                if (pressStarted != -1 && System.currentTimeMillis() - pressStarted > LONG_PRESS_TIMEOUT) {
                                    pressStarted = -1;
                                    IntentBuilder intentBuilder = new IntentBuilder();
                                    context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, "nx://debug"));
                                    consumed = true;
                                } else {
                                    if (context instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                                        ((MenuItemSelectionHandler.MenuItemSelectionActions)context).backToAllEvents();
                                    }
                                }
                            break;
                        }
                        return consumed;
                    }
                });
            }
        
        }
        
        return view;
    }
    
    @Override
    public int getGroupType(int groupPosition) {
        int layoutRes = ((NavigationItemsModel) this.getGroup(groupPosition)).getHeaderViewLayoutRes();
        // Looks up the index assigned in the constructor for this group's header layout.
        return this.headerLayoutRes.get(layoutRes);
    }

    @Override
    public int getGroupTypeCount() {
        return this.headerLayoutRes.size();
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        NavigationItemsModel model = (NavigationItemsModel) this.getGroup(groupPosition);
        JSONObject item = model.getItem(childPosition);
        return this.viewBinder.bindView(inflater, item, convertView, parent);
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    @Override
    public void onGroupCollapsed(int groupPosition) {
        // The new state is passed to the model, so MyItemsModel, for example, saves it for the
        // current event.
        super.onGroupCollapsed(groupPosition);
        NavigationItemsModel model = (NavigationItemsModel) this.getGroup(groupPosition);
        model.onCollapsed();
    }
    
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        NavigationItemsModel model = (NavigationItemsModel) this.getGroup(groupPosition);
        model.onExpanded();
    }
    
    
    /*
     * Methods
     */
    
    boolean isGroupExpanded(int groupPosition) {
        NavigationItemsModel model = (NavigationItemsModel) this.getGroup(groupPosition);
        return model.getExpandedState();
    }
    
    /**
     * Stops every model.
     */
    void onStop() {
        for (int i = 0; i < this.models.size(); i++) {
            NavigationItemsModel model = this.models.get(i);
            model.onStop();
        }
    }

    /**
     * Reloads the data in every model.
     */
    void reloadModel() {
        // Each model reloads on its own; the list redraws through update() as each one notifies.
        for (int i = 0; i < this.models.size(); i++) {
            NavigationItemsModel model = this.models.get(i);
            model.asyncLoadWithMore();
        }
    }
    
    /*
     * LaunchItem stuff
     */
    LaunchItem getLaunchItem(String itemOid) {
        // Returns null when no event-guide section was supplied.
        return this.eventGuideItemsModel != null ? this.eventGuideItemsModel.getLaunchItem(itemOid) : null;
    }
    
    /*
     * Observer method
     */
    
    @Override
    public void update(Observable observable, Object data) {
        this.notifyDataSetChanged();
    }
}
