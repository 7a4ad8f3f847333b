/*
 * Describes the image slot of a list row. It stores the view resource id and a DB context type,
 * which defaults to EVENT, and leaves subclasses to report whether they have keys and to build an
 * ILoadable from an item.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

public abstract class ImageBinder {

	private int _boundResId = -1;

	private DBContext.DBContextType _dbContextType = DBContext.DBContextType.EVENT;

	public ImageBinder(int boundResId) {
		_boundResId = boundResId;
	}

	public ImageBinder(int boundResId, DBContext.DBContextType dbContextType) {
		this(boundResId);
		_dbContextType = dbContextType;
	}

	public abstract boolean hasLoadableKeys ();

	public abstract ILoadable getLoadable (Object in);

	public int getBoundResource() {
		return _boundResId;
	}

	public DBContext.DBContextType getDbContextType() {
		return _dbContextType;
	}
}
