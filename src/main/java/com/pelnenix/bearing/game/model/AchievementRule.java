/*
 * Combines achievement definitions with a player's progress into rule objects grouped by category,
 * each group kept sorted by position. loadForAchievementsList walks two cursors with CursorJoiner
 * on the achievement uid and builds a rule only when both sides have a row, reading definition and
 * progress columns by index. Each rule then exposes its completion state and display strings for
 * points and progress.
 */
package com.pelnenix.bearing.game.model;

import android.database.Cursor;
import android.database.CursorJoiner;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementRule {
    private String name;
    private int points;
    private int times;
    private int progress;
    private String category;
    private int position;

    /**
     * CursorJoiner needs both cursors sorted ascending on uid and achievement_uid. Columns are
     * read by index, so the achievements cursor must hold points, name, category and position at
     * indexes 1 to 4, and the progress cursor must hold times and progress at 1 and 2.
     */
    public static Map<String,List<AchievementRule>> loadForAchievementsList(
            Cursor achievementsCursor, Cursor playerProgressCursor) {
        Map<String,List<AchievementRule>> results =
                new HashMap<String, List<AchievementRule>>();
        for (CursorJoiner.Result joinedResult
                : new CursorJoiner(achievementsCursor, new String[]{"uid"},
                        playerProgressCursor, new String[]{"achievement_uid"})) {
            // Only BOTH is handled: achievements without a progress row and progress rows without
            // an achievement are skipped.
            switch(joinedResult) {
                case BOTH:
                    AchievementRule result = new AchievementRule();
                    result.setPoints(achievementsCursor.getInt(1));
                    result.setName(achievementsCursor.getString(2));
                    String category = achievementsCursor.getString(3);
                    result.setCategory(category);
                    result.setPosition(achievementsCursor.getInt(4));

                    result.setTimes(playerProgressCursor.getInt(1));
                    result.setProgress(playerProgressCursor.getInt(2));

                    // Rules with a null or empty category are built but left out of the map.
                    if (!TextUtils.isEmpty(category)) {
                        PositionSortedList achievementRules =
                                (PositionSortedList)results.get(category);
                        if (achievementRules == null) {
                            achievementRules = new PositionSortedList();
                        }
                        achievementRules.insertSorted(result);
                        results.put(category, achievementRules);

                    }

            }
        }

        return results;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isCompleted() {
        // Complete only when progress equals times exactly, e.g. 3/3 is complete and 2/3 is not.
        return progress == times;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDisplayablePoints() {
        return "+" + NumberFormat.getInstance().format(points);
    }

    public String getDisplayableProgress() {
        return progress + "/" + times;
    }

    static class PositionSortedList extends ArrayList<AchievementRule> {
        public void insertSorted(AchievementRule achievementRule) {
            // Re-sorting the whole list after each add keeps it ordered by position;
            // Collections.sort is stable, so equal positions keep insertion order.
            add(achievementRule);
            Collections.sort(this, new PositionComparator());
        }
    }

    static class PositionComparator implements Comparator<AchievementRule> {

        @Override
        public int compare(AchievementRule lhs, AchievementRule rhs) {
            return lhs.getPosition() < rhs.getPosition() ? -1 : lhs.getPosition() > rhs.getPosition() ? 1 : 0;
        }

    }

}
