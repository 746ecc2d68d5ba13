/*
 * List adapter for channel rows, each with a checkbox; the row whose ID is 0 acts as a select-all
 * toggle. mState maps a row ID to its checked state. The constructor seeds one true entry per row,
 * keyed 0 to size-1, so row IDs must equal their positions. Clicking a row flips its state, then
 * either copies it to every channel (ID 0) or recomputes the select-all entry. getChannelsChecked
 * and setChannelsChecked convert channels 1 to n-1 to and from a bitmask.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelsAdapter extends SimpleAdapter
{
	public static final String ID = "channelId";
	public static final String NAME = "channelName";
	
	private List<? extends Map<String, ?>> mList;
	private Context mContext;
	HashMap<Integer, Boolean> mState = new HashMap<Integer, Boolean>();
	
	public ChannelsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) 
	{
		super(context, data, resource, from, to);
		
		mList = data;
		mContext = context;
		
		for(int i = 0; i < mList.size(); i++)
		{
			mState.put(i, true);
		}
		notifyDataSetChanged();
	}
	
	// Interface
	
	boolean getChecked(int idx)
	{
		// Unboxing throws a NullPointerException for an idx that is not in mState.
		return mState.get(idx);
	}
	
	public boolean[] getChannelsCheckedArray()
    {
        // Entry 0 is left out. With five rows (IDs 0 to 4), the array has four elements holding
        // channels 1 to 4.
        boolean[] array = new boolean[mState.size()-1]; 
        for(int i = 0; i < array.length; i++)
        {
            array[i]=mState.get(i+1);
        }
        return array; 
    }
    public int getChannelsChecked()
    {
        int chbits = 0;
        for(int i = 0; i < mState.size()-1; i++)
        {
            if(mState.get(i+1))
            {
                // Channel i+1 maps to bit i. For example, channels 1 and 3 checked give binary
                // 101, which is 5.
                chbits |= (0x1<<i);
            }
        }
        return chbits;
    }
    public void setChannelsChecked(int chbits)
    {
    	boolean checkAll = true;
        for(int i = 0; i < mState.size()-1; i++)
        {
        	int channelId = i + 1;
            if((0x1<<i & chbits) != 0)
            {
                mState.put(channelId, true);
            }
            else
            {
            	mState.put(channelId, false);
            	checkAll = false;
            }
        }
        // The select-all entry becomes true only when every channel's bit was set.
        mState.put(0, checkAll);
        notifyDataSetChanged();
    }
	
	// Override

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.listview_row_backup_channels, null);
		}

		@SuppressWarnings("unchecked")
		HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);
		final int id = (Integer)item.get(ID);
		
		TextView name = (TextView)convertView.findViewById(R.id.backup_channels_name);
		name.setText(item.get(NAME).toString());
		
		CheckBox check = (CheckBox)convertView.findViewById(R.id.backup_channels_checked);
		// The checkbox is made non-clickable so taps reach the row listener, which owns the
		// toggling.
		check.setClickable(false);
		check.setChecked(mState.get(id));
		
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{				
				CheckBox check = (CheckBox)v.findViewById(R.id.backup_channels_checked);

				boolean _checked = false;
				if(check.isChecked() == false)
				{
					_checked = true;
				}
				
				// The key is the row's ID field, while the constructor keyed entries by position,
				// so the two must agree.
				int pos = (Integer) mList.get(position).get(ID);
				mState.put(pos, _checked);
				check.setChecked(_checked);
				
				if(pos == 0)
				{
				    for(int i = 1; i < mState.size(); i++)
		            {
				    	mState.put(i, _checked);
		            }
				}
				else
				{
					boolean checkAll = true;
					for(int i = 1; i < mState.size(); i++)
                    {
						if(mState.get(i) == false)
						{
							checkAll = false;
							break;
						}
                    }
					mState.put(0, checkAll);
				}

				// Redraws every row, since toggling select-all changes other rows' checkboxes too.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
