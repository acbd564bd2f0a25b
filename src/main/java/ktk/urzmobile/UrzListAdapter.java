/*
 * Binds each TaskItem to a list row showing its name, due date and unread-message badge, and
 * reuses row views together with their ViewHolder, which is stored in the view tag.
 */
package ktk.urzmobile;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UrzListAdapter extends ArrayAdapter<TaskItem>
{
	Context context;
    DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    int[] colors = new int[] { Color.argb(255 , 250 , 240 , 230) ,
    							Color.argb(255 , 255 , 222 , 173)
    	};
    public UrzListAdapter(Context context, int resourceId, List<TaskItem> objects)
    {
      super(context, resourceId, objects);
      this.context = context;
    }
 
  /*private view holder class*/
	private class ViewHolder
	{
		TextView name;
		TextView date;
		TextView count;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TaskItem rowItem = getItem(position);
   
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;
	    // A new row is inflated and its child views are looked up once; a recycled row gets them
	    // back from its tag without further findViewById calls.
	    if(convertView==null)
	    {
	    	convertView = mInflater.inflate(R.layout.task_list_item_new, parent,false);
	    	holder =new ViewHolder();
	    	holder.name=(TextView)convertView.findViewById(R.id.tvName);
	    	holder.date=(TextView)convertView.findViewById(R.id.tvDate);
	    	holder.count=(TextView)convertView.findViewById(R.id.count);
	    	convertView.setTag(holder);
	    }
	    else
	    {
	    	holder=(ViewHolder)convertView.getTag();
	    }
	    // Tasks with a status below TaskItem.DONE get a light blue background and the rest grey;
	    // the color is set on every call because a recycled row keeps the previous row's color.
	    if(rowItem.getStatus()< TaskItem.DONE)
        {
        	convertView.setBackgroundColor(Color.parseColor("#B0E0E6"));
        }    	
        else
        {
        	convertView.setBackgroundColor(Color.parseColor("#DFDEE0"));
        }    	
	    holder.name.setText(rowItem.getName());
	    // getDate is in seconds; multiplying by the long 1000L gives milliseconds without int
	    // overflow, e.g. 1700000000 becomes 1700000000000.
	    holder.date.setText("Выполнить до: "+formatter.format(new Date(rowItem.getDate() * 1000L)));
	    // The badge is hidden with GONE when nothing is unread, so a recycled row never shows a
	    // previous row's count.
	    if(rowItem.getUnreadCount()>0)
        {
            holder.count.setText(String.valueOf(rowItem.getUnreadCount()));
            holder.count.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.count.setVisibility(View.GONE);
        }
	    return convertView;
	}
}
