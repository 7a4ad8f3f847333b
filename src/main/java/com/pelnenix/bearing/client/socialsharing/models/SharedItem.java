/*
 * Holds the data for one item to share: message, share type, optional entity table name and oid,
 * image path and thumbnail, and a per-item social network selection. The build factories set the
 * entity link and share type on a new instance. The constructor stamps dateTaken with the creation
 * time, and no setter changes it.
 */
package com.pelnenix.bearing.client.socialsharing.models;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a single item to share.  If the item was tied to an entity, that entity's table name, and oid should
 * be included.
 */
public class SharedItem
{

    /**
     * Each item starts with its own empty selection, so items built separately never share
     * networks unless setSocialNetworkSelection passes the same handler to both.
     */
    private SocialNetworkSelectionHandler socialNetworkSelection = new SocialNetworkSelectionHandler();

    private String message;

    private Date dateTaken;

    private String entityOid;

    private String entityTableName;

    private CompassItem.ShareType shareType;

    private String oid;

    private Bitmap imageThumbnail;

    private Uri imagePath;


    //===============================================================================
    // factory methods
    //===============================================================================

    public static SharedItem build(CompassItem.ShareType shareType)
    {
        // Passes null table name and oid for a share that is not linked to any entity.
        return build(null, null, shareType);
    }


    /**
     * @param tableName
     * @param oid
     * @param shareType
     *
     * @return the shared item.
     */
    public static SharedItem build(String tableName, String oid, CompassItem.ShareType shareType)
    {
        // The message, image path and thumbnail stay null until their setters are called.
        SharedItem sharedItem = new SharedItem();

        sharedItem.setEntityTableName(tableName);
        sharedItem.setEntityOid(oid);

        sharedItem.setShareType(shareType);

        return sharedItem;
    }


    //===============================================================================
    // constructors
    //===============================================================================

    /**
     * public constructor - default
     */
    public SharedItem()
    {
        super();
        // dateTaken is the moment this object is created, not when the image was captured.
        this.dateTaken = new Date();
    }

    //===============================================================================
    // public methods
    //===============================================================================

    public SocialNetworkSelectionHandler getSocialNetworkSelection()
    {
        // The live handler is returned, so selections made through it apply to this item directly.
        return socialNetworkSelection;
    }

    public void setSocialNetworkSelection(SocialNetworkSelectionHandler socialNetworkSelection)
    {
        // Replaces the current selection with the given one.
        this.socialNetworkSelection = socialNetworkSelection;
    }

    public Uri getImagePath()
    {
        return imagePath;
    }

    public void setImagePath(Uri imagePath)
    {
        this.imagePath = imagePath;
    }

    public String getOid()
    {
        return oid;
    }

    public String getEntityOid()
    {
        return entityOid;
    }

    public void setEntityOid(String itemOid)
    {
        this.entityOid = itemOid;
    }

    public String getEntityTableName()
    {
        return entityTableName;
    }

    public void setEntityTableName(String itemTableName)
    {
        this.entityTableName = itemTableName;
    }

    public CompassItem.ShareType getShareType()
    {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType)
    {
        this.shareType = shareType;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public Date getDateTaken()
    {
        // Returns the same Date object, so a caller that mutates it also changes this item's date.
        return dateTaken;
    }

    @Override
    public String toString()
    {
        // A null message is printed as "[]". The oid, image path and thumbnail are left out of the
        // text.
        return "message : " + StringUtils.defaultString(message, "[]") +
                ", socialNetworkSelection : " + socialNetworkSelection + ", date taken : " + dateTaken +
                ", share type : " + shareType + ", entity table name : " + entityTableName +
                ", entity oid : " + entityOid;
    }

    public Bitmap getImageThumbnail()
    {
        return imageThumbnail;
    }

    public void setImageThumbnail(Bitmap imageThumbnail)
    {
        this.imageThumbnail = imageThumbnail;
    }
}
