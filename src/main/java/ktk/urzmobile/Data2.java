/*
 * Holds one protocol message as a command plus key-to-string items and converts it to and from a
 * byte frame. The byte constructor parses a frame into the item map, and getBytes or
 * getBytesMsgEnd write the map back out. dataSize is shared state that counts the command byte
 * plus every item's header and value bytes. addItem and removeItem keep it in step with the map,
 * so items should change only through them or the add methods for specific items.
 */
package ktk.urzmobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ktk.urzmobile.services.Command;

import org.apache.commons.codec.binary.Base64;

public class Data2 {

	/**
	 * Byte value of the trailing MsgEnd item that getBytesMsgEnd appends.
	 */
	public static final byte MSG_END = 3; 
	private Command command = Command.Null;
	private boolean error = false;
	/**
	 * Keys are DataKey ordinals, for example Message is 1 and Img is 8; both the parser and the
	 * writers choose the length-field width from these numbers.
	 */
	private Map<Integer, String> params = new HashMap<Integer, String>();
	/**
	 * Starts at 1 to count the command byte that every frame carries.
	 */
	public int dataSize = 1;
	private ClientType clientType;
		
	/**
	 * The order of these constants fixes the numeric item keys on the wire, so inserting or
	 * reordering one changes the format.
	 */
	public enum DataKey {
	    Null,
	    Message,
	    IMEI, 
	    OperatorId,
	    EmplID,
	    Time,
	    TaskId, 
	    Nick, 
	    Img,
	    ImageName,
	    QrCodeText,
	    Lat,
	    Lng,
	    ImgUrl, 
	    Type, 
	    MessageId, 
	    MsgEnd, 
	    ClientOption}
	
	public Data2() {
		// Time has ordinal 5, so a ten-digit value adds a two-byte header plus ten bytes and makes
		// dataSize 13.
		addItem(DataKey.Time, Long.toString( System.currentTimeMillis() / 1000L ));
	}
	
	/**
	 * An incoming frame is parsed from index 0; any other frame skips the four-byte length prefix
	 * that getBytes writes. An item header that runs past the array throws, which the catch turns
	 * into an error; an unknown key stops parsing without setting the error flag.
	 */
	public Data2(byte[] data, boolean isIncome) throws UnsupportedEncodingException {

		int i = 0;
		if (isIncome) {
			dataSize = data.length;
		} else {
			i = 4;
			dataSize = data.length - 4;
		}
		
		command = Command.fromByte(data[i++]);
		
		int s, type;
		String str;
		
		while (i < data.length) {
				
			try {
				type = data[i++];

				switch (type) {
				case 1:
					// Key 1 has a two-byte little-endian length, so bytes 0x2C and 0x01 give 44 +
					// 256 = 300.
					s = (data[i++] & 0x000000FF) + ((data[i++] & 0x000000FF) << 8);
					break;
				case 2:
					clientType = ClientType.Employee;
					// the length of this item is read as an unsigned byte
					s = data[i++] & 0x000000FF;
					break;
				case 3:
				case 4:
				case 5: 
				case 6:
				case 7:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					s = data[i++] & 0x000000FF;
					break;
				case 8:
					// Key 8 has a three-byte little-endian length. For incoming values over 10
					// bytes, everything up to and including the first comma is skipped, the rest
					// is Base64-decoded into a new media file, and that file's path is stored as
					// ImgUrl. The raw value is still stored under key 8 after the switch.
					s = (data[i++] & 0x000000FF) + (((data[i++]) & 0x000000FF) << 8) + (((data[i++]) & 0x000000FF) << 16);
					
					if (isIncome && s > 10) {
						int idx = 0;
						for(int j = i; j < i + s; j++) 
						{	if ((data[j] & 0x000000FF) == ',') {
								idx = j + 1;
								break;
							}
						}
						
						// j starts at i, which is at least 1 here, so idx stays 0 only when no
						// comma was found; the whole value is then decoded.
						if (idx == 0) {
							idx = i;
						}
						
						File file = Utils.getOutputMediaFile();

					    FileOutputStream fos = new FileOutputStream(file);
				        
				        byte[] subArray = Arrays.copyOfRange(data, idx, i + s);

				        fos.write(Base64.decodeBase64(subArray));
				        fos.close();
				        
				        params.put(DataKey.ImgUrl.ordinal(), file.getAbsolutePath());
				        dataSize += (2 + file.getAbsolutePath().length());
					}
					 
					   break;
				default: System.out.println("1Unknown attrubute number:" + (i-1));
						System.out.println("1Unknown attrubute key:" + (int) data[i-1]);
						return;
				}
				
			} catch (Exception e) {
				System.out.println(e.getMessage());
				error = true;
				return;
			}
				           
			// Rejects a declared length longer than the bytes that remain, before any String is
			// built from them.
			if (s < 0 || s > data.length - i) {
				System.out.println("size error");
				error = true;
				break;
			}
				           
            str = new String(data, i, s, "UTF8");
			params.put(type, str);
			
			i += s;
			
			if (i > data.length) {
				System.out.println("size error");
				error = true;
				break;
			}
		}
	}

	public boolean hasError () {
		return error;
	}
	
	public byte[] getBytes() throws UnsupportedEncodingException {
		// Four extra bytes hold the little-endian dataSize prefix, which excludes itself.
		byte []b = new byte[dataSize + 4];
		
		b[0] = (byte)(dataSize & 0xFF);
		b[1] = (byte)(dataSize >> 8);
		b[2] = (byte)(dataSize >> 16);
		b[3] = (byte)(dataSize >> 24);
		
		b[4] = (byte)command.ordinal();
			
		int i = 5;
		
		byte[] param;
		for (Map.Entry<Integer, String> entry : params.entrySet()) {
			param = entry.getValue().getBytes("UTF8");
			
			b[i++] = entry.getKey().byteValue();
			
			// Uses the same length widths as the parser: two bytes for key 1, three for key 8 and
			// one for the others. A value longer than 255 bytes under a one-byte key keeps only
			// its low byte.
			switch(entry.getKey()) {
			case 1: 
				b[i++] = (byte)(param.length & 0xFF);
				b[i++] = (byte)((param.length >> 8) & 0xFF);
				break;
			case 2: 
			case 3:
			case 4:
			case 5: 
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				b[i++] = (byte)param.length;
				break;
			case 8:
				b[i++] = (byte)(param.length & 0xFF);
				b[i++] = (byte)((param.length >> 8) & 0xFF);
				b[i++] = (byte)((param.length >> 16) & 0xFF);
				break;
			}
							
			System.arraycopy(param, 0, b, i, param.length);
			i += param.length;		
		}
		
		return b;
	}
	
	public byte[] getBytesMsgEnd() throws UnsupportedEncodingException {
		
		// Three more bytes are reserved for a trailing MsgEnd item: key 16, length 1, value
		// MSG_END.
		int d = dataSize + 3;
		byte []b = new byte[d + 4];
		
		b[0] = (byte)(d & 0xFF);
		b[1] = (byte)(d >> 8);
		b[2] = (byte)(d >> 16);
		b[3] = (byte)(d >> 24);
		
		b[4] = (byte)command.ordinal();
			
		int i = 5;
		
		byte[] param;
		for (Map.Entry<Integer, String> entry : params.entrySet()) {
			param = entry.getValue().getBytes("UTF8");
			
			
			b[i++] = entry.getKey().byteValue();
			
			switch(entry.getKey()) {
			case 1: 
				b[i++] = (byte)(param.length & 0xFF);
				b[i++] = (byte)((param.length >> 8) & 0xFF);
				break;
			case 2: 
			case 3:
			case 4:
			case 5: 
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				b[i++] = (byte)param.length;
				break;
			case 8:
				b[i++] = (byte)(param.length & 0xFF);
				b[i++] = (byte)((param.length >> 8) & 0xFF);
				b[i++] = (byte)((param.length >> 16) & 0xFF);
				break;
			}
							
			System.arraycopy(param, 0, b, i, param.length);
			i += param.length;		
		}
		
		// These are written after the loop, so they fill the last three slots that d reserved past
		// the items.
		b[d + 4 - 1] = MSG_END;
		b[d + 4 - 2] = 1;
		b[d + 4 - 3] = (byte)DataKey.MsgEnd.ordinal();
		
		return b;
	}
	

	public Set<Map.Entry<Integer, String>> getEntrySet() {
		return params.entrySet();
	}

	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		return sdf.format(cal.getTime());
	}
	
	public void Show() {
		System.out.println("data-------------");
		System.out.println(now());
		System.out.println("Command type = " + command.toString());
		for (Map.Entry<Integer, String> entry : params.entrySet()) {
			// Image payloads under key 8 are shown only by length.
			if ("8".equals(entry.getKey().toString())) {
				System.out.println(entry.getKey() + "/" + "leng = " + entry.getValue().length());
			} else {
				System.out.println(entry.getKey() + "/" + entry.getValue());
			}
		}
		System.out.println("data end-------------");
	}
	
	public Command getCommand() {
		return command;
	}

	public void setCommand(Command cmd) {
		command=cmd;
	}

	public ClientType getClientType() {
		return clientType;
	}

	public String getClientSelfId() {
		// Prefers IMEI, falls back to OperatorId, and returns null when neither is present.
		return (contains(DataKey.IMEI) ? getItem(DataKey.IMEI):(contains(DataKey.OperatorId) ? getItem(DataKey.OperatorId) : null));
	}
	
	public String getOperatorId() {
		return contains(DataKey.OperatorId) ? getItem(DataKey.OperatorId) : null;
	}
	
	public String getEmplId() {
		return getItem(DataKey.EmplID);
	}
	
	public void addEmplId(String id) {
		removeItem(DataKey.EmplID);
		params.put(DataKey.EmplID.ordinal(), id);
		// Updates dataSize by hand with a two-byte header plus the character count of id, rather
		// than going through addItem.
		dataSize += 2 + id.length();
	}
	
	public String getImgUri() {
		return getItem(DataKey.ImgUrl);
	}
	
	public String getMsg() {
		return getItem(DataKey.Message);
	}
	
	public String getTaskId() {
		return getItem(DataKey.TaskId);
	}

	public void addTaskId(String id) {
		removeItem(DataKey.TaskId);
		params.put(DataKey.TaskId.ordinal(), id);
		dataSize += 2 + id.length();
	}
	
	public String getMsgId() {
		return getItem(DataKey.MessageId);
	}

	public void addMsgId(String id) {
		removeItem(DataKey.MessageId);
		params.put(DataKey.MessageId.ordinal(), id);
		dataSize += 2 + id.length();
	}
	
	
	public String getTime() {
		return getItem(DataKey.Time);
	}
	
	public String getNick() {
		return getItem(DataKey.Nick);
	}	


	public boolean hasItem(DataKey Datakey) {
		return params.containsKey(Datakey.ordinal());
	}
	
	public boolean removeItem(DataKey itemKey) {
		return removeItem(itemKey.ordinal());
	}
	
	/**
	 * Subtracts the header size that addItem added for this key: 3 for key 1, 4 for key 8 and 2
	 * otherwise. It then subtracts the value's UTF-8 length. It returns false and leaves dataSize
	 * unchanged when the key is absent.
	 */
	public boolean removeItem(int itemKey) {
		
		if (!params.containsKey(itemKey)) {
			return false;
		}

		int itemSize = 2;
		switch (itemKey) {
			case 1: itemSize++;
					break;
			case 8: itemSize += 2;
		}
		
		try {
			itemSize += params.get(itemKey).getBytes("UTF8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		params.remove(itemKey);
		dataSize -= itemSize;
		
		return true;
	}
	
	public void addItem(DataKey itemKey, String itemValue) {
		addItem(itemKey.ordinal(), itemValue);
	}
	
	public void addItem(int itemKey, String itemValue) {
		
		// Removing first keeps dataSize correct when a key is replaced instead of counting the old
		// value twice.
		removeItem(itemKey);

		params.put(itemKey, itemValue);

		int itemSize = 2;
		switch (itemKey) {
			case 1: itemSize++;
					break;
			case 8: itemSize += 2;
		}
		
		try {
			itemSize += itemValue.getBytes("UTF8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		
		dataSize += itemSize;
	}
	
	public boolean contains(DataKey itemKey) {
		return params.containsKey(itemKey.ordinal());
	}
	
	public String getItem(DataKey itemKey) {
		return params.get(itemKey.ordinal());
	}
}
