/*
 * Gathers the values needed to post a comment on a feed item. One constructor reads every value
 * from Intent extras under fixed keys. The other derives them from a FeedItem, using the
 * "feed_items" table, no create URL and no transition names.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.Intent;

import com.pelnenix.bearing.client.model.FeedItem;

/**
 * This model houses values needed to post a comment and the Feed Item that the Comment is referring to.
 */
public class CommentValuesModel{


    private String feedItemOid;
    private String tableName;
    private String commentCreateUrl;
    private String transitionName;
    private String avatarTransitionName;
    private String timeTransitionName;
    //The FeedItem that the comment is refering to.
    private FeedItem feedItem;

    /**
     * Any missing extra comes back as null, including the FeedItem parcelable.
     */
    public CommentValuesModel(Intent intent) {
        feedItemOid = intent.getStringExtra("feed_item_oid");
        tableName = intent.getStringExtra("table_name");
        commentCreateUrl = intent.getStringExtra("comment_create_url");
        transitionName = intent.getStringExtra("transition_name");
        avatarTransitionName = intent.getStringExtra("transition_avatar");
        timeTransitionName = intent.getStringExtra("transition_time");
        feedItem = intent.getParcelableExtra("feed_item");
    }

    /**
     * feedItem must not be null because getObject is called on it. feedItemOid stays null when the
     * item has no object.
     */
    public CommentValuesModel(FeedItem feedItem) {
        tableName = "feed_items";
        this.feedItem = feedItem;
        commentCreateUrl = null;
        this.transitionName = null;
        this.avatarTransitionName = null;
        this.timeTransitionName = null;

        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        if (feedItemObject != null) {
            feedItemOid = feedItemObject.getOid();
        }
    }

    public String getFeedItemOid() {
        return feedItemOid;
    }

    public String getTableName() {
        return tableName;
    }

    public String getCommentCreateUrl() {
        return commentCreateUrl;
    }

    public FeedItem getFeedItem() {
        return feedItem;
    }


}
