package com.cybenex.PhoneMyPC.Components;

/**
 * Pools short arrays the way Buffer pools bytes. Every buffer holds 255 shorts, the most a
 * message header can announce. Free buffers form a list through next, guarded by s_lockPool.
 */
public class ShortBuffer {

	public static final int CAPACITY = 255;

	public static ShortBuffer GetBuffer() {
		ShortBuffer rtn;
		synchronized (s_lockPool) {
			if (s_free != null) {
				rtn = s_free;
				s_free = rtn.next;
			} else {
				rtn = new ShortBuffer();
			}
		}
		rtn.next = null;
		return rtn;
	}

	/**
	 * Returns the buffer to the pool; call it at most once per GetBuffer.
	 */
	public void destroy() {
		synchronized (s_lockPool) {
			size = 0;
			next = s_free;
			s_free = this;
		}
	}

	public short[] data = new short[CAPACITY];
	public int size = 0;
	ShortBuffer next = null;

	static ShortBuffer s_free = null;
	static Object s_lockPool = new Object();
}
