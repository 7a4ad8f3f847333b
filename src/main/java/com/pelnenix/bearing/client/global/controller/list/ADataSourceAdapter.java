package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.model.IAttachable;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;

import java.lang.ref.WeakReference;

/**
 *  Stores a Model object.  Handle the model loading updates and simply calls notifyDataSetChanged so that lists can display when data loads.
 * 
 *
 */
public abstract class ADataSourceAdapter extends BaseAdapter implements IAttachable, IModelDelegate  {

	
	private static final String TAG = ADataSourceAdapter.class.getSimpleName();
    private WeakReference<ABaseListViewFragment> _delegate;
	protected Model<?> _model;


	@Override
	public void onAttach() {
		
	}


	@Override
	public void onDetach() {
		
	}
	
	public Model<?> getModel() {
		return _model;
	}
	
	/**
	 * Sets the model and registers this adapter as its delegate.
	 * 
	 * @param model the model to be set.
	 * 
	 */
	public void setModel(Model<?> model) 
	{
		// Unregister from the previous model first so it stops sending load callbacks to this
		// adapter after being replaced.
		if (_model != null) {
			_model.removeDelegate(this);
		}
		_model = model;
		if (model != null) {
			model.addDelegate(this);
		}
		// Refresh even when the model is unchanged or null, so the list redraws at once; a null
		// model yields a count of 0.
		this.notifyDataSetChanged();
	}

	/**
	 * A delegate is a object that has a list view that controllers updating.
	 *  Gets the delegate
	 * 
	 */
	public ABaseListViewFragment getDelegate() {
		// The fragment is held weakly, so this can return null after it is collected even when a
		// delegate was set.
		return _delegate == null ? null : _delegate.get();
	}

	/**
	 * A delegate is a object that has a list view that controllers updating.
	 * Sets the delegate 
	 * 
	 * @param delegate to be set
	 */
	public void setDelegate(ABaseListViewFragment delegate) {
		// Held weakly so the adapter does not keep a detached fragment alive; passing null gives a
		// reference that always yields null.
		_delegate = new WeakReference<ABaseListViewFragment>(delegate);
	}
	
	
	@Override
	public int getCount() {
		return _model == null ? 0 : _model.getCount();
	}

	@Override
	public Object getItem(int position) {
		return _model != null ? _model.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable across data changes.
		return position;
	}

	@Override
	public void modelDidStartLoad(IModel model) {
	}

	@Override
	public void modelDidFinishLoad(IModel model) {
		// Refresh first, then ask the fragment for its no-data view only when a Model finished
		// empty and the fragment still exists.
		this.notifyDataSetChanged();
		if(model != null && model instanceof Model && model.isEmpty()  && getDelegate() != null) {
			getDelegate().setNoDataResourceForModel();
		}
	}

	@Override
	public void modelDidCancelLoad(IModel model) {
		this.notifyDataSetChanged();
	}

}
