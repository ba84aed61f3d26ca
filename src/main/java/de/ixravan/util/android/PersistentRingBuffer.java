package de.ixravan.util.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * A FIFO of at most capacity entries; at capacity the oldest entry goes. Every change is written to
 * a file in the folder, so a new buffer on the same folder holds the same entries in the same
 * order.
 */
public class PersistentRingBuffer {

	private final int capacity;
	private final File file;
	private final Comparator<BufferObject> comparator;
	private LinkedList<BufferObject> entries = new LinkedList<BufferObject>();

	@SuppressWarnings("unchecked")
	public PersistentRingBuffer(int capacity, File folder, Comparator<BufferObject> comparator)
			throws IOException, ClassNotFoundException {
		this.capacity = capacity;
		this.comparator = comparator;
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("no folder " + folder);
		}
		// The file name is fixed, so one folder holds one buffer.
		this.file = new File(folder, "ringbuffer");
		if (file.exists()) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				// The file holds the list that save wrote; anything else makes the constructor
				// throw.
				entries = (LinkedList<BufferObject>) in.readObject();
			} finally {
				in.close();
			}
		}
	}

	public synchronized void push(BufferObject object) {
		// At capacity the oldest entry goes first: with capacity 3 and entries a, b, c, pushing d
		// leaves b, c, d.
		if (entries.size() >= capacity) {
			entries.removeFirst();
		}
		entries.addLast(object);
		// Every push and every matching pop rewrites the whole file. A failed write throws
		// IllegalStateException after the change in memory.
		save();
	}

	/**
	 * @return the oldest entry
	 * @throws NoSuchElementException when the buffer is empty
	 */
	public synchronized BufferObject peek() {
		return entries.getFirst();
	}

	/**
	 * Removes the first entry that the comparator finds equal to the given one.
	 */
	public synchronized void pop(Object object) {
		for (Iterator<BufferObject> it = entries.iterator(); it.hasNext();) {
			// Only the comparator decides a match, and the argument must be a BufferObject. Only
			// the first match goes; no match leaves the file untouched.
			if (comparator.compare(it.next(), (BufferObject) object) == 0) {
				it.remove();
				save();
				return;
			}
		}
	}

	public synchronized int size() {
		return entries.size();
	}

	private void save() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(entries);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("ring buffer not written to " + file, e);
		}
	}
}
