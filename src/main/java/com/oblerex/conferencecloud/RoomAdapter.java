/*
 * Supplies list rows for a list of RoomProperty entries. Each row is inflated fresh, striped by
 * position, and given a status icon chosen from the room's Active and StartMode strings and the
 * login flag. Each row also has an operation button that opens a popup menu. One menu entry copies
 * a join link, built from the shared GrobalParams server and the room's ids, to the clipboard. The
 * other posts a message with code 10 and the room's current index to the handler given through
 * SetHandler.
 */
package com.oblerex.conferencecloud;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.oblerex.conferencecloud.data.GrobalParams;
import com.oblerex.conferencecloud.data.RoomProperty;

import java.util.List;

public class RoomAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * Held by reference, not copied; getCount, getItem and the delete message all index into this
	 * same list.
	 */
	private final List<RoomProperty> m_Rooms;
	/**
	 * When false, rows hide the operation button, and rooms with StartMode "1" get a grey title
	 * and the status_1 icon.
	 */
	private boolean bLogin=true;
	/**
	 * Receives delete requests and is dereferenced without a check, so it must be set before a
	 * delete item can be chosen.
	 */
	private Handler m_handler=null;

	public static class ItemHolder
	{
		public LinearLayout	itemLayout;
		public ImageView	itemIcon;
		public TextView		itemTitle;
		public TextView		itemDescription;
		public ImageButton	itemOperation;
	}


	public RoomAdapter(Context context,List<RoomProperty> rooms)
	{
		this.context=context;
		m_Rooms=rooms;
	}

	public void SetHandler(Handler handler)
	{
		m_handler=handler;
	}

	public void setLoginMode(boolean login)
	{
		bLogin=login;
	}


	public int getCount()
	{
		return m_Rooms.size();
	}

	public Object getItem(int position)
	{
		return m_Rooms.get(position);
	}

	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift when earlier rooms are removed.
		return position;
	}

	public View getView(int position,View convertView,ViewGroup parent)
	{
		ItemHolder rh=null;

		View v=LayoutInflater.from(context).inflate(R.layout.list_item,null);
		rh=new ItemHolder();

		rh.itemLayout=(LinearLayout)v.findViewById(R.id.layoutItem);
		rh.itemIcon=(ImageView)v.findViewById(R.id.imageItemStatus);
		rh.itemTitle=(TextView)v.findViewById(R.id.textItemTitle);
		rh.itemDescription=(TextView)v.findViewById(R.id.textItemDescription);
		rh.itemOperation=(ImageButton)v.findViewById(R.id.imageItemOperation);

		// Even positions get a translucent grey background and odd ones a translucent white, e.g.
		// position 0 grey and position 1 white.
		if(position%2==0)
			rh.itemLayout.setBackgroundColor(0x20808080);
		else
			rh.itemLayout.setBackgroundColor(0x20FFFFFF);

		final GrobalParams params=GrobalParams.GetInstance();
		final RoomProperty room=m_Rooms.get(position);
		// A null entry yields a bare striped row with no tag, text, icon or listener.
		if(room!=null)
		{
			v.setTag(Integer.valueOf(position));

			rh.itemDescription.setTextColor(0xFF808080);
			// Active "1" takes priority and gives status_0. Otherwise StartMode "1" with login off
			// gives status_1 and a grey title, and every other case gives status_2. E.g. Active
			// "0", StartMode "1", bLogin true gives status_2.
			if(room.Active.compareToIgnoreCase("1")==0)
			{
				rh.itemIcon.setImageResource(R.drawable.status_0);
			}
			else
			{
				if(room.StartMode.compareToIgnoreCase("1")==0)
				{
		    		if(bLogin==false)
		    		{
						rh.itemTitle.setTextColor(0xFF808080);
		    			rh.itemIcon.setImageResource(R.drawable.status_1);
		    		}
		    		else
		    			rh.itemIcon.setImageResource(R.drawable.status_2);
				}
				else
					rh.itemIcon.setImageResource(R.drawable.status_2);
			}
			rh.itemTitle.setText(room.Title);
			rh.itemDescription.setText(room.Description);
			
			if(bLogin==false)
				rh.itemOperation.setVisibility(View.GONE);

            // The listener captures this room object rather than the position, so the menu acts on
            // that room.
            rh.itemOperation.setOnClickListener(new View.OnClickListener()
            {
	    		public void onClick(View v)
	    		{
	    			PopupMenu popup=new PopupMenu(context,v);
	    			MenuInflater inflater=popup.getMenuInflater();
	    			inflater.inflate(R.menu.popup,popup.getMenu());
	    			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
	    			{
		    			public boolean onMenuItemClick(MenuItem item)
		    			{
		    				String link="";
		    				
		    				if(item.getItemId()==R.id.popupmenu_copylink)
		    				{
								// The server from GrobalParams is followed by a fixed path, with
								// HostID, SessionID and SessionType appended as query values
								// without any escaping.
								link="http://";
								link+=params.Server;
								link+="/oblerex-idm/v4/opr/confclient.asp?author=";
								link+=room.HostID;
								link+="&modulename=";
								link+=room.SessionID;
								link+="&cat=";
								link+=room.SessionType;
		    					ClipboardManager clipboard=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		    					ClipData clip=ClipData.newPlainText("simple text",link);
		    					clipboard.setPrimaryClip(clip);
		    					Toast.makeText(context,context.getString(R.string.link_ok),Toast.LENGTH_LONG).show();
		    				}
		    			    
		    			    if(item.getItemId()==R.id.popupmenu_delete)
		    			    {
				    			Message msg=m_handler.obtainMessage();
								msg.what=10;
				    			// The index is looked up at click time so it matches the list as
				    			// it is then; indexOf gives -1 if the room is no longer in it.
				    			int index=m_Rooms.indexOf(room);
				    			msg.arg1=index;
				    			m_handler.sendMessage(msg);
	    					}

		    			    // Every menu click is reported as handled, including ones matching
		    			    // neither id.
		    			    return true;
		    			}
	    			});
	    			popup.show();
	    		}
            });
		}

		return v;
	}
}
