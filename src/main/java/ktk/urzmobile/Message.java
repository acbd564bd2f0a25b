/*
 * Holds one chat message: its text, author, a flag for whether it is the user's own, an id, a send
 * status, an optional file URL and a timestamp kept both as raw milliseconds and as formatted
 * text. Fields are package-private, so code in the same package can read them directly as well as
 * through the getters. SendStatus converts a stored integer back to a status by ordinal.
 */
package ktk.urzmobile;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class Message implements Serializable
{
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	long id;
	long rawDate;
	/**
	 * A new message starts as INQUERY and keeps that status until setSendStatus changes it.
	 */
	SendStatus status = SendStatus.INQUERY;
	String fileUrl;
	public String desc = "";
	public int arrayPos = -1;
	private String date;
	String message;
	String author;
	boolean isMine;
	
	public Message(String m, boolean mine){
		message = m;
		isMine = mine;
	}
	
	public Message(boolean mine){
		isMine = mine;
	}
	
	public void setFileUrl(String url){
		fileUrl = url;
	}
	
	public String getFileUrl(){
		return fileUrl;
	}
	
	public String getMessage(){
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public String getAuthor(){
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public boolean isMine()
	{
		return isMine;
	}

	public void setMine(boolean isMine)
	{
		this.isMine = isMine;
	}

	public long getId()
	{
		return id;
	}
	
	public void setSendStatus(SendStatus s)
	{
		this.status = s;
	}

	public void setId(long _id)
	{
		this.id = _id;
	}
	
	public SendStatus getSendStatus(){
		return this.status;
	}

	/**
	 * Keeps the raw milliseconds and a formatted copy in the default time zone. getTime returns
	 * null until this method has been called.
	 */
	public void setTime(long time)
	{
		rawDate = time;
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		date = sdf.format(time); 
	}

	public String getTime()
	{
		return date;
	}
	
	public long getRawDate(){
		return rawDate;
	}
	
	/**
	 * The integer form of each constant is its ordinal (Null=0 up to ERROR=4), so reordering the
	 * constants changes how stored numbers decode.
	 */
	public static enum SendStatus {
	    Null,INQUERY, SENDING, SENT,ERROR;
	    
	    private static final Map<Integer,SendStatus> intToTypeMap = new HashMap<Integer,SendStatus>();
	    static {
	        for (SendStatus type : SendStatus.values()) {
	            intToTypeMap.put(type.ordinal(), type);
	        }
	    }

	    /**
	     * Unknown numbers map to Null, not to an exception: fromInt(3) gives SENT and fromInt(7)
	     * gives Null.
	     */
	    public static SendStatus fromInt(int i) {
	        SendStatus type = intToTypeMap.get(Integer.valueOf(i));
	        if (type == null) 
	            return SendStatus.Null;
	        return type;
	    }
	}
}
