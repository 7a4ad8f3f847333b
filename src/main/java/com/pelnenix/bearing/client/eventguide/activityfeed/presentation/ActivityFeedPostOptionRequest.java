/*
 * A parcelable request that carries what a post-options menu needs about one feed item or comment:
 * an id, a type, the flaggable item, an analytics context and a list of menu actions. The type
 * string picks the concrete item class: "typePost" means FeedItem, and any other value means
 * ShareComment, both when writing and when reading. The actor ident and message receiver oid
 * getters look inside whichever concrete item is held. The three request outcome callbacks do
 * nothing.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

public class ActivityFeedPostOptionRequest extends Request {

    /**
     * Parcel uses this creator to rebuild requests through the private parcel constructor.
     */
    public static final Parcelable.Creator<ActivityFeedPostOptionRequest> CREATOR = new Parcelable.Creator<ActivityFeedPostOptionRequest>() {
        @Override
        public ActivityFeedPostOptionRequest createFromParcel(Parcel source) {
            return new ActivityFeedPostOptionRequest(source);
        }

        @Override
        public ActivityFeedPostOptionRequest[] newArray(int size) {
            return new ActivityFeedPostOptionRequest[size];
        }
    };
    
    private String id;
    private String type;
    private FlagIncludesYou flaggableItem;
    private TrackedParameterContext metricsContext;
    /**
     * The public constructor does not set this list, so it stays null until setMenuActionsList; a
     * null list written with writeStringList reads back as null.
     */
    private List<String> menuActionsList;

    public ActivityFeedPostOptionRequest(String id, String type, FlagIncludesYou flaggableItem, TrackedParameterContext metricsContext) {
        this.id = id;
        this.type = type;
        this.flaggableItem = flaggableItem;
        this.metricsContext = metricsContext;
    }

    /**
     * All fields are restored by readFromParcel, so the parcel constructor depends on it keeping
     * the write order.
     */
    private ActivityFeedPostOptionRequest(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void onRequestSucceeded() {
        //Don't care.
    }

    @Override
    public void onRequestFailed() {
        //Don't care.
    }

    @Override
    public void onRequestCancelled() {
        // Don't care.
    }

    @Override
    protected void readFromParcel(Parcel source) {
        // The superclass fields come first in the parcel, matching the order in writeToParcel.
        super.readFromParcel(source);
        id = source.readString();
        type = source.readString();

        // This branch must match the one in writeToParcel; a null or unknown type takes the
        // ShareComment class loader.
        if ("typePost".equals(type)) {
            flaggableItem = source.readParcelable(FeedItem.class.getClassLoader());
        } else {
            flaggableItem = source.readParcelable(ShareComment.class.getClassLoader());
        }

        metricsContext = (TrackedParameterContext) source.readSerializable();
        menuActionsList = source.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(type);
        // If the type and the held item disagree, for example "typePost" with a ShareComment, the
        // getter returns null, so a null parcelable is written and the item reads back as null.
        if ("typePost".equals(type)) {
            dest.writeParcelable(getFeedItem(), flags);
        } else {
            dest.writeParcelable(getShareComment(), flags);
        }
        // The remaining fields keep the order id, type, item, context, actions, which
        // readFromParcel reads back in the same sequence.
        dest.writeSerializable(metricsContext);
        dest.writeStringList(menuActionsList);
    }

    public String getType() {
        return type;
    }

    public FeedItem getFeedItem() {
        // instanceof is false for null, so an empty or other-class item gives null here and in
        // getShareComment.
        return (flaggableItem instanceof FeedItem) ? (FeedItem) flaggableItem : null;
    }
    
    public ShareComment getShareComment() {
        return (flaggableItem instanceof ShareComment) ? (ShareComment) flaggableItem : null;
    }

    /**
     * For a FeedItem the ident comes from its actor, and for a ShareComment from its contact; it
     * is null when there is no item or no actor.
     */
    public String getActorIdent() {
        String ident = null;

        if (flaggableItem instanceof FeedItem) {
            if (getFeedItem() != null) {
                FeedItem.Actor actionActor = getFeedItem().getActor();
                if (actionActor != null) {
                    ident = actionActor.getIdent();
                }
            }
        } else if (flaggableItem instanceof ShareComment) {
            if (getShareComment() != null) {
                ident = getShareComment().getContactIdent();
            }
        }

        return ident;
    }

    /**
     * Uses the same dispatch as getActorIdent, taking the actor's oid or the comment's contact
     * oid, and it is null in the same cases.
     */
    public String getMessageReceiverOid() {
        String oid = null;

        if (flaggableItem instanceof FeedItem) {
            if (getFeedItem() != null) {
                FeedItem.Actor actionActor = getFeedItem().getActor();
                if (actionActor != null) {
                    oid = actionActor.getOid();
                }
            }
        } else if (flaggableItem instanceof ShareComment) {
            if (getShareComment() != null) {
                oid = getShareComment().getContactOid();
            }
        }

        return oid;
    }

    public FlagIncludesYou getFlaggableItem() {
        return flaggableItem;
    }

    public TrackedParameterContext getMetricsContext() {
        return metricsContext;
    }
    
    public List<String> getMenuActionsList() {
        return menuActionsList;
    }

    public void setMenuActionsList(List<String> menuActionsList) {
        this.menuActionsList = menuActionsList;
    }
}
