package de.ixravan.util.android;

import java.io.Serializable;

/**
 * An entry of a PersistentRingBuffer with the time it was created.
 */
public class BufferObject implements Serializable {
	/**
	 * A fixed id keeps saved buffers readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped object must be Serializable too, or saving the ring buffer fails.
	 */
	private final Object object;
	private final long createTime;

	public BufferObject(Object object, long createTime) {
		this.object = object;
		// The caller supplies the time; it is not taken here.
		this.createTime = createTime;
	}

	public Object getObject() {
		return object;
	}

	public long getCreateTime() {
		return createTime;
	}
}
