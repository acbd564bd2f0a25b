/*
 * Serializable record for one task: id, name, description, date, object coordinates, a status
 * code, plus a status time and an unread count that can change after construction. Because it is
 * Serializable, TaskListActivity can pass it to TaskInfoActivity as an Intent extra.
 */
package ktk.urzmobile;

import java.io.Serializable;

public class TaskItem implements Serializable{
	private long id;
	private String name;
	private String description;
	private long date;
	private double objLat;
	private double objLng;
	private long statusTime;
	private int unreadCount;
	private int status;
	
	/**
	 * Integer status codes for the status field. The constructor accepts any int and does not
	 * check it against these values.
	 */
	public static final int NEW = 1; 
	public static final int ON_PHONE = 2; 
	public static final int DONE = 3; 
	public static final int READED = 4; 
	
	public TaskItem(long _id, String _name, String _description, long _date, double _lat, double _lng, int _status){
		id = _id;
		name = _name;
		description = _description;
		objLat =_lat;
		objLng = _lng;
		date = _date;
		status = _status;
		// statusTime is not set here and stays 0 until setStatusTime is called.
		unreadCount = 0;
	}
	
	public long getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	
	public String getDesc(){
		return description;
	}

	public long getDate(){
		return date;
	}
	
	public double getObjLat(){
		return objLat;
	}

	public double getObjLng(){
		return objLng;
	}
	
	public int getStatus(){
		return status;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj != null){
			if (obj == this){
				result = true;
			}
			else {
				if (obj.getClass() == this.getClass()){
					TaskItem ti = (TaskItem)obj;
					if (ti.id == this.id && ti.description.equals(this.description) && ti.name.equals(this.name) && 
						ti.objLat == this.objLat && ti.objLng == this.objLng && ti.status == this.status)
					result = true;
				}
			}
		}
		return result;
	}

	public long getStatusTime()
	{
		return statusTime;
	}

	public void setStatusTime(long statusTime)
	{
		this.statusTime = statusTime;
	}

	public int getUnreadCount()
	{
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount)
	{
		this.unreadCount = unreadCount;
	}
}
