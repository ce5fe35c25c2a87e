/*
 * Keeps a pool of reusable byte arrays in six size classes (256, 5000, 10000, 30000, 100000 and
 * 200000 bytes), each a singly linked free list threaded through the next field and guarded by one
 * shared lock. GetBuffer rounds a request up to the smallest class that fits and pops a pooled
 * buffer or allocates a new one. destroy pushes a buffer back onto the list that matches its array
 * length. Requests above 200000 bytes get an exact-size array that is never pooled.
 */
package com.cybenex.PhoneMyPC.Components;

public class Buffer {

	/**
	 * The returned array may be longer than asked for: a request for 3000 bytes lands in the 5000
	 * class, so data.length is 5000 and the caller must track its own used length.
	 */
	public static Buffer GetBuffer(int size) {
		Buffer rtn;
		synchronized (s_lockPool) {
			if (size <= 256) { // 256
				if (s_buffer_256 != null) {
					rtn = s_buffer_256;
					s_buffer_256 = rtn.next;
				} else {
					rtn = new Buffer(256);
				}
			} else if (size <= 5000) { // 5k
				if (s_buffer_5000 != null) {
					rtn = s_buffer_5000;
					s_buffer_5000 = rtn.next;
				} else {
					rtn = new Buffer(5000);
				}
			} else if (size <= 10000) { // 10k
				if (s_buffer_10000 != null) {
					rtn = s_buffer_10000;
					s_buffer_10000 = rtn.next;
				} else {
					rtn = new Buffer(10000);
				}
			} else if (size <= 30000) { // 30k
				if (s_buffer_30000 != null) {
					rtn = s_buffer_30000;
					s_buffer_30000 = rtn.next;
				} else {
					rtn = new Buffer(30000);
				}
			} else if (size <= 100000) { //100k
				if (s_buffer_100000 != null) {
					rtn = s_buffer_100000;
					s_buffer_100000 = rtn.next;
				} else {
					rtn = new Buffer(100000);
				}
			} else if (size <= 200000) { //200k
				if (s_buffer_200000 != null) {
					rtn = s_buffer_200000;
					s_buffer_200000 = rtn.next;
				} else {
					rtn = new Buffer(200000);
				}
			} else {
				rtn = new Buffer(size);
			}
		}
		// Clears the link so the returned buffer no longer points into the free list.
		rtn.next = null;
		return rtn;
	}

	private Buffer(int size) {
		data = new byte[size];
	}

	/**
	 * After this call the buffer must not be used or destroyed again, since it becomes the head of
	 * a free list and may be handed out by the next GetBuffer.
	 */
	public void destroy() {
		synchronized (s_lockPool) {
			if (data.length <= 256) {
				next = s_buffer_256;
				s_buffer_256 = this;
				size = 0;
			} else if (data.length <= 5000) {
				next = s_buffer_5000;
				s_buffer_5000 = this;
				size = 0;
			} else if (data.length <= 10000) {
				next = s_buffer_10000;
				s_buffer_10000 = this;
				size = 0;
			} else if (data.length <= 30000) {
				next = s_buffer_30000;
				s_buffer_30000 = this;
				size = 0;
			} else if (data.length <= 100000) {
				next = s_buffer_100000;
				s_buffer_100000 = this;
				size = 0;
			} else if (data.length <= 200000) {
				next = s_buffer_200000;
				s_buffer_200000 = this;
				size = 0;
			} else {
				// Oversized buffers are not pooled; dropping the array leaves it to the garbage
				// collector.
				data = null;
			}
		}
	}

	public byte[] data = null;
	public int size = 0;
	public Buffer next = null;

	static Buffer s_buffer_256 = null;
	static Buffer s_buffer_5000 = null;
	static Buffer s_buffer_10000 = null;
	static Buffer s_buffer_30000 = null;
	static Buffer s_buffer_100000 = null;
	static Buffer s_buffer_200000 = null;
	/**
	 * One lock covers all six lists, so GetBuffer and destroy can be called from any thread.
	 */
	static Object s_lockPool = new Object();
}
