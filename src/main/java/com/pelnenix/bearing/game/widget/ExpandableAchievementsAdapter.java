/*
 * Feeds an expandable list of achievement categories: each group is a category, and its children
 * are the achievement rules stored under that category's uid. Three cursors arrive separately. The
 * categories cursor rebuilds the group list at once, while rules are rebuilt only when both the
 * achievements and the player progress cursors are set, so the setters may be called in any order.
 * When the photo_challenge feature is on, an extra category and its rule list are added. Rows are
 * bound through view holders, and Stats counts completed categories and rules from the same data.
 */
package com.pelnenix.bearing.game.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.game.model.AchievementRule;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.react.photochallenge.reminder.PCReminderModule;

import java.util.List;
import java.util.Map;

public class ExpandableAchievementsAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Rule lists keyed by category uid.
     */
    private Map<String, List<AchievementRule>> achievementRules;
    private Cursor categoriesCursor;
    private Cursor achievementsCursor;
    private Cursor playerProgressCursor;
    private List<Category> categories;

    public ExpandableAchievementsAdapter(Context context) {
        this.context = context;
    }

    public void setCategoriesCursor(Cursor data) {
        this.categoriesCursor = data;
        initCategories();
    }

    public void setAchievementsCursor(Cursor data) {
        this.achievementsCursor = data;
        initAchievementRules();
    }

    public void setPlayerProgressCursor(Cursor data) {
        this.playerProgressCursor = data;
        initAchievementRules();
    }

    private void initCategories() {
        if(categoriesCursor != null) {
            // The category list is rebuilt from each new cursor, and the list is notified so it
            // redraws.
            this.categories = Category.loadForAchievementsList(categoriesCursor);
            if(ApplicationSettings.isFeatureEnabled("photo_challenge")){
                // Appended after the loaded categories, so it becomes the last group.
                categories.add(PCReminderModule.getEasterEggCategory());
            }
            notifyDataSetChanged();
        }
    }

    private void initAchievementRules() {
        // Both cursors are needed to build the rules; until then every group reports 0 children.
        if(achievementsCursor != null && playerProgressCursor != null) {
            achievementRules = AchievementRule.loadForAchievementsList(achievementsCursor, playerProgressCursor);
            if(ApplicationSettings.isFeatureEnabled("photo_challenge")){
                // Stored under the extra category's uid so getChildrenForGroup finds it like any
                // other.
                achievementRules.put(PCReminderModule.getEasterEggCategory().getUid(), PCReminderModule.getEasterEggAchievementRule());
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        // 0 until a categories cursor has been set.
        return categories != null ? categories.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // 0 when rules aren't built yet or the category has no entry.
        List<AchievementRule> achievementRuleList = getChildrenForGroup(groupPosition);

        return achievementRuleList != null ? achievementRuleList.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories != null ? categories.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<AchievementRule> achievementRuleList = getChildrenForGroup(groupPosition);
        return achievementRuleList != null ? achievementRuleList.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The position is the id, so ids shift when categories move; hasStableIds reports false
        // accordingly.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Cantor pairing of group and child positions, giving each pair its own id. Group 1, child
        // 2 gives 0.5*3*4 + 2 = 8, while group 2, child 1 gives 0.5*3*4 + 1 = 7.
        return (long)(0.5 * (groupPosition + childPosition) * (groupPosition + childPosition + 1) + childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        CategoryViewHolder viewHolder;
        // A new row is inflated and its views cached in a holder; recycled rows reuse the holder
        // from their tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.game_my_progress_list_category, parent, false);
            viewHolder = new CategoryViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.my_progress_category_name);
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.my_progress_category_checkmark);
            viewHolder.indicator = (ImageView) convertView.findViewById(R.id.my_progress_category_indicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }

        Category category = (Category) getGroup(groupPosition);
        viewHolder.title.setText(category.getName());
        // Completed categories get a medium grey title and a visible checkmark; INVISIBLE keeps
        // the checkmark's space in the layout.
        if (isCategoryCompleted(groupPosition)) {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        } else {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            viewHolder.checkmark.setVisibility(View.INVISIBLE);
        }

        Drawable indicatorDrawable;
        if(isExpanded) {
            indicatorDrawable = context.getResources().getDrawable(R.drawable.arrow_expanded);
        } else {
            indicatorDrawable = context.getResources().getDrawable(R.drawable.arrow_collapsed);
        }

        // SRC_ATOP recolours the arrow medium grey.
        indicatorDrawable.setColorFilter(context.getResources().getColor(R.color.cc_medium_grey), PorterDuff.Mode.SRC_ATOP);
        viewHolder.indicator.setImageDrawable(indicatorDrawable);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AchievementViewHolder viewHolder;
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.game_my_progress_list_achievement, parent, false);
            viewHolder = new AchievementViewHolder();
            viewHolder.progress = (TextView) convertView.findViewById(R.id.my_progress_achievement_completion_status);
            viewHolder.title = (TextView) convertView.findViewById(R.id.my_progress_achievement_name);
            viewHolder.points = (TextView) convertView.findViewById(R.id.my_progress_achievement_points);
            viewHolder.star = (ImageView) convertView.findViewById(R.id.my_progress_achievement_star);
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.my_progress_achievement_checkmark);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AchievementViewHolder) convertView.getTag();
        }

        AchievementRule achievementRule = (AchievementRule) getChild(groupPosition, childPosition);
        viewHolder.progress.setText(achievementRule.getDisplayableProgress());
        viewHolder.title.setText(achievementRule.getName());

        // Open rules show their points and star; completed ones hide both and show the checkmark,
        // all keeping their layout space.
        if(!achievementRule.isCompleted()) {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            viewHolder.points.setVisibility(View.VISIBLE);
            viewHolder.points.setText(achievementRule.getDisplayablePoints());
            viewHolder.star.setVisibility(View.VISIBLE);
            viewHolder.checkmark.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            viewHolder.points.setVisibility(View.INVISIBLE);
            viewHolder.star.setVisibility(View.INVISIBLE);
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        }

        // Passed every child row's title, including recycled rows.
        PCReminderModule.setupEasterEggEntry(viewHolder.title);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Achievement rows can't be selected.
        return false;
    }

    /**
     * Each call builds a fresh snapshot from the data loaded at that moment.
     */
    public Stats getStats() {
        return new Stats();
    }

    private static class AchievementViewHolder {
        TextView progress;
        TextView title;
        TextView points;
        ImageView star;
        ImageView checkmark;
    }

    private static class CategoryViewHolder {
        TextView title;
        ImageView indicator;
        ImageView checkmark;
    }

    /**
     * Returns null when rules aren't built, when the group isn't a Category, or when its uid has
     * no entry.
     */
    private List<AchievementRule> getChildrenForGroup(int groupIndex) {
        if(achievementRules != null) {
            Object categoryObject = getGroup(groupIndex);
            if(categoryObject instanceof Category) {
                Category category = (Category) categoryObject;
                return achievementRules.get(category.getUid());
            }
        }

        return null;
    }

    /**
     * A category with no rule list counts as not completed. An empty list counts as completed,
     * because the loop finds no open rule.
     */
    private boolean isCategoryCompleted(int groupPosition) {
        List<AchievementRule> achievementRules = getChildrenForGroup(groupPosition);

        if(achievementRules != null) {
            boolean completed = true;
            for (AchievementRule  rule: achievementRules) {
                if (!rule.isCompleted()) {
                    completed = false;
                    break;
                }
            }

            return completed;
        }
        return false;
    }

    /**
     * Inner class, so it reads the adapter's categories and rules directly.
     */
    public class Stats {

        private String achievementsStats;
        private String categoriesStats;

        public Stats() {
            buildStats();
        }

        /**
         * Loops over the groups in the category list and looks up the rules for each one.
         */
        private void buildStats() {
            // If rules were never built, both strings stay null and the getters return "-".
            if (achievementRules != null) {
                // Categories not loaded give a count of 0, producing "0/0".
                int categoryCount = getGroupCount();
                int categoryCompleted = 0;
                int achievementCount = 0;
                int achievementCompleted = 0;
                // For example, two categories, the first with 3 of 3 rules done and the second
                // with 1 of 2, give "1/2" categories and "4/5" achievements.
                for (int i = 0; i < categoryCount; i++) {
                    categoryCompleted += isCategoryCompleted(i) ? 1 : 0;
                    List<AchievementRule> achievementList = getChildrenForGroup(i);
                    if (achievementList != null) {
                        achievementCount += achievementList.size();
                        for (int j = 0; j < achievementList.size(); j++) {
                            AchievementRule rule = achievementList.get(j);
                            if (rule.isCompleted()) {
                                achievementCompleted += 1;
                            }
                        }
                    }
                }

                categoriesStats = categoryCompleted + "/" + categoryCount;
                achievementsStats = achievementCompleted + "/" + achievementCount;
            }
        }

        public String getAchievementsStats() {
            return TextUtils.isEmpty(achievementsStats) ?  "-" : achievementsStats;
        }

        public String getCategoriesStats() {
            return TextUtils.isEmpty(categoriesStats) ? "-" : categoriesStats;
        }
    }
}
