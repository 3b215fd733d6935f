/*
 * Binds each running-process item to a reusable list row. A row shows an icon, a label colored by
 * importance, a memory figure, a selection check box and a collapsible details table. Rows are
 * inflated once and their child views cached in a ViewHolder stored as the view's tag. The check
 * box's own tag points at the item the row currently shows, and every click listener reads the
 * item from there, so reused rows act on the right item. Clicking the icon or name flips the
 * item's expanded flag, clicking the size toggles the check box, and the check box writes its
 * state back into the item's IsSelected field.
 */
package com.tm.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tm.util.LOG;
import com.tm.view.R;

import java.util.List;

public class AppProcess_ArrayAdapter extends ArrayAdapter<AppProcess_ListItem>
{
    private static final String TAG = "RO.TaskManager";
    /**
     * Same list instance handed to the superclass, so the adapter's add and clear calls change it
     * and the positions read here match getCount.
     */
    List<AppProcess_ListItem> m_Items;

	public AppProcess_ArrayAdapter(Context context, int textViewResourceId, List<AppProcess_ListItem> _items)
	{
		super(context, textViewResourceId, _items);
		m_Items = _items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    // Count read once; a position at or beyond it is only logged, and the row is returned
	    // without its data being filled in.
	    final int iSize = super.getCount();
		View view;
		if (convertView == null)
		{
			LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflator.inflate(R.layout.lv_item_taskmanager_app_process, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.m_ImageView = (ImageView)view.findViewById(R.id.Image);
			viewHolder.m_TextViewName = ((TextView) view.findViewById(R.id.Name));
			viewHolder.m_TextViewSize = ((TextView) view.findViewById(R.id.Size));
			viewHolder.m_CheckBox = (CheckBox)view.findViewById(R.id.CheckBox);
			viewHolder.m_TableDetails = (TableLayout)view.findViewById(R.id.Table);
			viewHolder.m_DetailsType = ((TextView) view.findViewById(R.id.CellType));
			viewHolder.m_DetailsUserId = ((TextView) view.findViewById(R.id.CellUserId));
			viewHolder.m_DetailsPackageName = ((TextView) view.findViewById(R.id.CellPackage));

			// Shared by the icon and the name. It looks the item up through the check box tag at
			// click time instead of capturing it, because the row may have been rebound to another
			// item since it was created.
			View.OnClickListener toggleExpanded = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppProcess_ListItem elem = (AppProcess_ListItem)viewHolder.m_CheckBox.getTag();
					elem.toggleDetails();
					viewHolder.setExpanded(elem.IsExpanded);
				}
			};
			viewHolder.m_ImageView.setOnClickListener(toggleExpanded);
			viewHolder.m_TextViewName.setOnClickListener(toggleExpanded);
			// The size text is a larger hit area for the check box but respects its enabled state,
			// so disabled rows cannot be selected this way either.
			viewHolder.m_TextViewSize.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (viewHolder.m_CheckBox.isEnabled())
						viewHolder.m_CheckBox.toggle();
				}
			});
			// Also fires when getView calls setChecked, not only on user taps.
			viewHolder.m_CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@SuppressWarnings("synthetic-access")
                @Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					AppProcess_ListItem element = (AppProcess_ListItem)viewHolder.m_CheckBox.getTag();
					element.IsSelected = buttonView.isChecked();
				}
			});
			view.setTag( viewHolder );
			viewHolder.m_CheckBox.setTag(m_Items.get(position));
		}
		else
		{
			view = convertView;
			if (position < iSize)
				((ViewHolder)view.getTag()).m_CheckBox.setTag(m_Items.get(position));
		}

		if (position < iSize)
		{
    		AppProcess_ListItem myItem = m_Items.get(position);
    		ViewHolder holder = (ViewHolder) view.getTag();
    		holder.m_TextViewName.setText( myItem.sApplicationLabel );
            Resources res = getContext().getResources();
            // Background processes get one color; every other importance, service included, gets
            // the other.
            if (myItem.m_rapi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
                holder.m_TextViewName.setTextColor(res.getColor(R.color.textcolor_app_background));
            else
                holder.m_TextViewName.setTextColor(res.getColor(R.color.textcolor_app_service));
            holder.m_TextViewSize.setText( myItem.sMemSize );
    		// Runs after the tag is rebound. setChecked fires the listener, which writes the value
    		// back into this same item and leaves it unchanged; with a stale tag it would copy
    		// this state into the previously shown item.
    		holder.m_CheckBox.setChecked( myItem.IsSelected );
    		holder.setExpanded( myItem.IsExpanded );

    		holder.m_DetailsUserId.setText( String.valueOf(myItem.m_rapi.uid) );
    		holder.m_DetailsPackageName.setText( myItem.sPackageName );
    		holder.m_DetailsType.setText( myItem.sCategoryLong );

            int iImportance = myItem.m_rapi.importance;
            // Only background and service processes can be selected, the same two importances the
            // activity lists; any other importance shows a disabled check box.
            if ((iImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) || (iImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE))
                holder.m_CheckBox.setEnabled(true);
            else
                holder.m_CheckBox.setEnabled(false);

            // Items whose icon lookup failed get the app's default icon.
            if (myItem.ApplicationIcon != null)
                holder.m_ImageView.setImageDrawable(myItem.ApplicationIcon);
            else
                holder.m_ImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon));
		}
		else
		    LOG.ii(TAG, "invalid position requested: " + position + " (" + iSize + " items).");
		return view;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder
	{
	    protected ImageView m_ImageView;
		protected TextView  m_TextViewName;
		protected TextView  m_TextViewSize;
		protected CheckBox  m_CheckBox;
		protected TableLayout m_TableDetails;
		protected TextView  m_DetailsType;
		protected TextView  m_DetailsUserId;
		protected TextView  m_DetailsPackageName;

		protected void setExpanded(boolean _show)
		{
		    // A layout without the details table makes this a no-op.
		    if (m_TableDetails != null)
		    {
		        // GONE rather than INVISIBLE, so a collapsed row takes no space.
		        if (_show)
		            m_TableDetails.setVisibility(View.VISIBLE);
		        else
		            m_TableDetails.setVisibility(View.GONE);
		    }
		}
	}
}
