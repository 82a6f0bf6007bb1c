/*
 * Wraps a ByteBuffer as a game packet with an 18-byte header (short game id, int length, int
 * msgId, int subId, int 0) followed by a body. A sender calls writeHeader or setMsgId, appends
 * fields with the put methods, then calls encrypt. encrypt flips the buffer, stores the total size
 * at offset 2 and XORs every body byte with a key derived from msgId. A receiver calls
 * markReadable and then the get methods. Static init fixes the charset, default size and byte
 * order used by packets created afterwards.
 */
package com.wd.nio;

import com.wd.jni.GameData;
import com.wd.jni.logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DataPacket 
{
	private ByteBuffer buffer;
	/**
	 * Makes init take effect only once; later calls return without changing anything.
	 */
	private static boolean initialized=false;
	private static Charset charset = Charset.forName("GB2312");
	private static int packetSize=20*1024;
	private static ByteOrder byteOrder=ByteOrder.LITTLE_ENDIAN;
	private static String charsetName="GB2312";
	
	public byte headerFlag;
	public byte headerOption;
	public short headerExtra;
	public int msgId=-1;
	public int subId=0;
	private byte xorKey;
	private int readOffset=0;
	private int capacity;
	private boolean encoded=false;
	
	private byte[] emptyBytes = new byte[0];
	
	static{
		logger.debug("############DataPacket charsetName:"+charsetName +" DataPacketSize:"+packetSize+" order:"+byteOrder);
	}
	
	/**
	 * Uses the static size and order as they stand now, so packets built before init keep the old
	 * settings.
	 */
	public DataPacket(){
		this.capacity=packetSize;
		this.buffer = ByteBuffer.allocate(this.capacity);
		this.buffer.order(byteOrder);
	}

	public DataPacket(int msgId,int packSize){
		this.buffer = ByteBuffer.allocate(packSize);
		this.msgId=msgId;
		this.buffer.order(byteOrder);
	}
	
	/**
	 * Prints the bytes from start to to-1 and inserts an extra bracket where the body begins at
	 * index 18; for example, start 0 and to 20 give "[b0,…,b17,[b18,b19,]]".
	 */
	public static String  getBytes(ByteBuffer buffer,int start,int to){
		if(buffer.capacity()<(to+start))
			return "length less";
		StringBuilder sb=new StringBuilder();
		sb.append("[");
		while(start<to)
		{
			sb.append(buffer.get(start));
			sb.append(",");
			start++;
			if(start==18)
				sb.append("[");
		}
		sb.append("]]");
		return sb.toString();
	}

	public static void init(String charsetName,int dataPacketSize,boolean isSmall)
	{
		if(initialized)
			return;
		
		DataPacket.charsetName=charsetName;
		charset = Charset.forName(charsetName);
		packetSize=dataPacketSize;
		// isSmall true selects little-endian.
		byteOrder=(isSmall?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN);
		logger.debug("############DataPacket charsetName:"+charsetName +" DataPacketSize:"+packetSize+" order:"+byteOrder);
		initialized = true;
	}
	
	public final ByteBuffer getBuffer(){
		return this.buffer;
	}
	
	public final void putByte(byte val){
		try{
			this.buffer.put(val);
		}catch(java.lang.Exception ex){
			ex.printStackTrace();			
			throw ex;
		}
	}
	
	public final void setMsgId(int msgId) {
		this.msgId=msgId;
		writeHeader();
	}

	public final void putByteAt(int pos,byte val){
		try{
			this.buffer.put(pos,val);
		}catch(java.lang.Exception ex){
			ex.printStackTrace();			
		}
	}

	public final void putShortAt(int pos,Short val){
		try{
			this.buffer.putShort(pos,val);
			
			if(encoded)return;
			
		}catch(java.lang.Exception ex){
			ex.printStackTrace();			
		}
	}

	public final void putShort(Short val){
		this.buffer.putShort(val);		
	}

	public final void putString(String val){
		try{
			// A null argument is written as the text "null".
			String value=val==null?"null":val;
			ByteBuffer buf = charset.encode(value);
			try{
				// The prefix is the encoded byte count, not the character count, so getString can
				// slice exactly that many bytes.
				this.buffer.putInt(buf.remaining());
				this.buffer.put(buf);
			}catch(java.lang.Exception ex){
				ex.printStackTrace();
				throw ex;
			}
		}finally{
		}
	}
	
	public final void putBytes(byte[] bytes){
		this.buffer.put(bytes, 0, bytes.length);
	}
	
	public final void writeHeader(){
		this.encoded=false;
		if(this.buffer==null){
			this.buffer=ByteBuffer.allocate(1024);
			this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		}else
			buffer.clear();

		this.buffer.putShort(GameData.gameId);
		// Temporary value equal to the header size; encrypt overwrites it with the real packet
		// size.
		this.buffer.putInt(18); //长度
		this.buffer.putInt(msgId);
		this.buffer.putInt(subId);
		// Completes the 18-byte header, so the body starts at index 18, where encrypt begins
		// XORing.
		this.buffer.putInt(0);
	}
	
	public final void putInt(int val){
		try{
			this.buffer.putInt(val);
		}catch(java.lang.Exception ex){
			ex.printStackTrace();			
			throw ex;
		}
	}
	
	public final void clear2(){
		if(this.buffer==null){
			this.buffer=ByteBuffer.allocate(1024);
			this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		}else
			buffer.clear();
	}
	
	public final void encrypt(){
		// Prevents a second flip and a second XOR, which would corrupt both the limit and the
		// body.
		if(this.encoded)
			return;
		this.encoded=true;
		this.buffer.flip();
		// After the flip, remaining is the number of bytes written; for example, a header plus one
		// int body gives 22.
		this.buffer.putInt(2,buffer.remaining());
		byte pid=(byte)msgId;
		// Only the low byte of msgId counts: msgId 0x0105 gives pid 0x05 and key 0xFA. The header
		// stays plain.
		this.xorKey=(byte)(pid^0xFF);
		int len=this.buffer.limit();
		for(int i=18;i<len;i++){
			byte b=(byte)(buffer.get(i) ^ xorKey);
			buffer.put(i, b);
		}
	}
	
	/**
	 * Derives the key and flips the buffer for reading without XORing any bytes; the getters
	 * return stored bytes as they are.
	 */
	public final void markReadable(){
		this.buffer.flip();
		this.encoded=true;
		byte pid=(byte)msgId;
		xorKey=(byte)(pid^0xFF);
	}
	
	public final byte getByte(){
		return this.buffer.get();
	}
	
	public final int getInt(){
		return this.buffer.getInt();
	}
	
	public final String getString(){
		String str="";
		int len=0;
		try{
			len=this.buffer.getInt();
			// If the prefix exceeds what remains, "" is returned and the position stays just after
			// the length int.
			if(this.buffer.remaining()>=len){
				int limit=this.buffer.limit();
				int pos=this.buffer.position();
				// Narrowing the limit makes decode consume only len bytes; the old limit is
				// restored and the position is moved past the string.
				this.buffer.limit(this.buffer.position()+len);
				if(len>0)
					str=charset.decode(buffer).toString();
				this.buffer.limit(limit);
				this.buffer.position(pos+len);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			logger.error(ex.getMessage());
		}
		return str;
	}
	
	public final byte[] getRemainingBytes(){
		// Returns one shared empty array when nothing is left.
		if (buffer.remaining() <= 0)
			return emptyBytes; 
	   byte[] arr = new byte[buffer.remaining()];
	   buffer.get(arr);
	   return arr;
	}

}
