package com.wd.jni;

/**
 * One send queued by Connector in sendprocess3 mode.
 */
public class JniData
{
	public int msgId;
	public int subId;
	public byte compress;
	public int refCount;
	public byte[] content;

	public JniData(int msgId, int subId, byte compress, int refCount, byte[] content)
	{
		this.msgId = msgId;
		this.subId = subId;
		this.compress = compress;
		this.refCount = refCount;
		this.content = content;
	}
}
