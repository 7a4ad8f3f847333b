package com.pelnenix.bearing.client.eventguide.contacts;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

/**
 * The Class ContactImageBinder provides a loadable to download the image.
 */
public class ContactImageBinder extends ImageBinder {

  /**
   * Instantiates a new contact image binder.
   *
   * @param boundResourceId
   *          the bound resource id
   */
  public ContactImageBinder(int boundResourceId) {
    super(boundResourceId);
  }

  /* (non-Javadoc)
   * @see com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder#hasLoadableKeys()
   */
  @Override
  public boolean hasLoadableKeys() {
    // Always reports keys, so callers always ask getLoadable, even when it may return null for a
    // given item.
    return true;
  }

  /* (non-Javadoc)
   * @see com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder#getLoadable(java.lang.Object)
   */
  @Override
  public ILoadable getLoadable(Object in) {
    // Stays null for any input that is neither a String nor a Contact with an avatar URL, meaning
    // there is nothing to load.
    ListLoadable loadable = null;
    if (in instanceof String) {
      // A String item is taken to be the image URL itself and is used without any checks.
      String url = (String) in;
      loadable = new ListLoadable(url);
    } else if (in instanceof Contact) {
      Contact contact = (Contact) in;
      // A contact with no avatar URL gets no loadable rather than one built on a null URL.
      if (contact.getAvatarUrl() != null) {
        loadable = new ListLoadable(contact.getAvatarUrl());
      }
    }
    return loadable;
  }

}
