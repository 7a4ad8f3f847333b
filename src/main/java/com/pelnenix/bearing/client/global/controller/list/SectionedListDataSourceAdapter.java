package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.model.IAttachable;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.StyledTextView;

import java.lang.ref.WeakReference;

/**
 *  SectionedListDataSourceAdapter stores a model that is sectioned.
 *  
 *  That means the list is divided up into different sections with a subheader in the model.
 * 
 */
public class SectionedListDataSourceAdapter extends AdapterWrapper implements IAttachable, IModelDelegate {

	private static final String TAG = SectionedListDataSourceAdapter.class.getSimpleName();
	protected LayoutInflater _inflater;
	/**
	 * Type as an integer just above the last type in the wrapped adapter so we arn't conflicting any of them.
	 */
	protected int _sectionHeaderType;
	private WeakReference<ISectionedModel> _modelWrapper;
	private boolean notifyDataSetChanged;
	//SectionedListDataSourceAdapter can be initialized to use a custom section header resource and layout
	// default is list_header in resource/layout
	private int _headerResID = R.layout.list_header;
	private int _headerTitleID = R.id.list_header_title;

	/**
	 * Bind everything so the header can be put into the item and change the size accordingly.
	 * 
	 * @param context to get the theme from it
	 * @param wrappedAdapter adapter that is being wrapped
	 * @param model for the data
	 */
	public SectionedListDataSourceAdapter(Context context, ADataSourceAdapter wrappedAdapter, ISectionedModel model, int cellResId, int headerResId) {
		super(wrappedAdapter);
		// The cell id sets the header layout and the header id sets the title view, overriding the
		// list_header defaults.
		_headerResID = cellResId; 
		_headerTitleID =  headerResId;

		init(context, wrappedAdapter, model);
	}

	private void init(Context context, ADataSourceAdapter wrappedAdapter, ISectionedModel model) {
		_inflater = LayoutInflater.from(context);
		setSectionedModel(model);
		if (model != null) {
			// Registered once in setSectionedModel as well; with a model given here, this adapter
			// may be registered twice.
			model.addDelegate(this);
		}
		wrappedAdapter.setModel((Model<?>)model);
		// We just added one type, the header
		_sectionHeaderType = wrappedAdapter.getViewTypeCount();
	}
	
	/**
	 * changes whether we should we should call the notifyDataSetChanged method after load
	 * by default, we do not
	 * @param notifyDataSetChanged
	 */
	public void setNotifyDataSetChanged(boolean notifyDataSetChanged) {
		this.notifyDataSetChanged = notifyDataSetChanged;
	}

	/**
	 * Sets the model wrapper and reset the wrapped adapter model with same passed object
	 * 
	 * @param model wrapper to get info for header
	 */
	public void setSectionedModel(ISectionedModel model) {
		// The model is held weakly; once it is collected getModel returns null and header rows
		// stop working.
		_modelWrapper = new WeakReference<ISectionedModel>(model);
		if(getWrappedAdapter() instanceof ADataSourceAdapter) {
			((ADataSourceAdapter)getWrappedAdapter()).setModel((Model<?>)model);
		}
		this.notifyDataSetChanged();
	}

	public ISectionedModel getModel() {
		return _modelWrapper == null ? null : _modelWrapper.get();
	}

	@Override
	public Object getItem(int position) {
		// Reads the model directly, so the wrapped adapter's trailing null pending row is also
		// seen here.
		return getModel() != null ? ((Model<?>)getModel()).getItem(position) : null;
	}

	@Override
	public int getCount() {
		// The count comes from the wrapped adapter, including any extra pending row.
		return getWrappedAdapter() != null ? getWrappedAdapter().getCount() : 0;
	}

	@Override
	public int getViewTypeCount() {
		return getWrappedAdapter() == null ? 0 : getWrappedAdapter().getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		// A String item marks a section header; every other item uses the wrapped adapter's view
		// types.
		return item instanceof String ? _sectionHeaderType : getWrappedAdapter().getItemViewType(position);
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == _sectionHeaderType ? false : super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View outView = null;
		
		if(getItemViewType(position) == _sectionHeaderType) {
			
			SectionHeaderViewHolder holder = null;
			// Reuse only views built as headers; any other recycled view is replaced by a fresh
			// header.
			if (convertView != null && convertView.getTag() instanceof SectionHeaderViewHolder) {
				// the list adapter is still bound to the proper fragment so we can get the theme
				holder = (SectionHeaderViewHolder) convertView.getTag();
				if (holder.textView instanceof StyledTextView) {
					((StyledTextView)holder.textView).refreshThemeValues();
				}
			} else {
				convertView = _inflater.inflate(_headerResID, parent, false);
				holder = new SectionHeaderViewHolder();
				holder.textView = (TextView) convertView.findViewById(_headerTitleID);
				convertView.setTag(holder);
			}

			// Requires the model to still be reachable; a collected model throws here.
			String headerStr = getModel().getHeaderStringForPosition(position);
			holder.textView.setText(StringUtility.isNullOrEmpty(headerStr) ? "" : headerStr);
			outView = convertView;
		} else {
			outView = getWrappedAdapter().getView(position, convertView, parent);
		}
		return outView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void modelDidFinishLoad(IModel model) {
		// Notifying on load is off by default and turned on with setNotifyDataSetChanged.
		if(notifyDataSetChanged) {
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void modelDidStartLoad(IModel model) {
		if(notifyDataSetChanged) {
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void modelDidCancelLoad(IModel model) {
	}

	@Override
	public void onAttach() {
		if(getWrappedAdapter() instanceof IAttachable) {
			((IAttachable)getWrappedAdapter()).onAttach();
		}
	}

	@Override
	public void onDetach() {
		if(getWrappedAdapter() instanceof IAttachable) {
			((IAttachable)getWrappedAdapter()).onDetach();
		}
	}
	
	 static class SectionHeaderViewHolder {
		 	public TextView textView;
	  }

}
