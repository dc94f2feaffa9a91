/*
 * Stores list elements on disk, one element per numbered folder under a root folder, each written
 * with Java object serialization into a file named by the element's GUID. The folder name is the
 * element's position, zero padded to five digits, and size() is the number of entries in the root
 * folder. Inserting or removing an element renames the folders after it up or down by one to keep
 * positions contiguous. Reads go through a one-entry cache, and every write clears it by setting
 * lastIndex to -1. Stored and searched elements must implement GUIDInterface, because the code
 * casts them to it.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SerializedList<E> implements List<E>, Serializable {

	private static final long serialVersionUID = 24543054048325854L;
	/**
	 * -1 means nothing is cached; otherwise lastObject holds what getFile last read for this
	 * index, which can be null when that read failed.
	 */
	private int lastIndex = -1;
	private E lastObject;
	/**
	 * Root folder; each direct entry in it counts as one element in size().
	 */
	private File folder;

	@Override
	public void clear() {
		int size = size();
		int index = size - 1;

		// Removes from the last position down to 0, so no folder after the removed one needs
		// renaming; with size 3 this removes 2, then 1, then 0.
		for (int i = index; i >= 0; i--) {
			remove(index);
			index = i - 1;
		}
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return null;
	}

	@Override
	public ListIterator<E> listIterator() {
		return null;
	}

	/**
	 * Position folder path, e.g. index 7 gives the child "00007" of the root folder.
	 */
	private File getIndexFolder(int index) {
		return new File(folder.getAbsolutePath() + File.separatorChar + formatIndex(index));
	}

	@Override
	public Iterator<E> iterator() {
		return null;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		return false;
	}

	@Override
	public void add(int index, E element) {

		File[] files = folder.listFiles();
		// Sorting by name gives numeric order only because formatIndex pads every name to the same
		// width.
		Arrays.sort(files);

		int index_r = files.length - 1;

		// Renames from the highest position down to index so each target name is already free;
		// with 00000..00002 and index 1, 00002 becomes 00003, then 00001 becomes 00002, and the
		// new element is written into 00001.
		for (int i = index_r; i >= index; i--) {

			File file = files[index_r];

			File d = new File(file.getParent() + File.separatorChar + formatIndex(Integer.parseInt(file.getName()) + 1));
			file.renameTo(d);

			index_r = i - 1;
		}

		addFile(element, index);
	}

	@Override
	public boolean remove(Object o) {
		// When indexOf returns -1, remove(int) does nothing and returns null, so this returns
		// false.
		return remove(indexOf(o)) != null;
	}

	@Override
	public Object[] toArray() {
		return null;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return false;
	}

	/**
	 * A position folder holds one file, so its first entry is the element; an empty folder gives
	 * null.
	 */
	private File getIndexFile(int index) {

		File[] files = getIndexFolder(index).listFiles();

		if (files.length > 0) {
			return files[0];
		}

		return null;
	}

	private boolean removeFile(int index) {

		// Invalidates the read cache because the cached index may be the one being deleted.
		lastIndex = -1;

		File file = getIndexFile(index);

		if (file != null) {
			// The element file goes first, because File.delete removes a folder only when it is
			// empty.
			file.delete();
		}

		File indexFolder = getIndexFolder(index);

		if (indexFolder != null) {
			indexFolder.delete();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return null;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return false;
	}

	@Override
	public E set(int index, E element) {
		return null;
	}

	/**
	 * Writes one element into the folder for index and creates that folder when needed; a failed
	 * cast to GUIDInterface or an I/O error is printed and reported as false.
	 */
	private boolean addFile(E file, int index) {

		lastIndex = -1;

		try {

			File folder = getIndexFolder(index);

			if (!folder.exists()) {
				folder.mkdirs();
			}

			File openFile = new File(folder.getAbsolutePath() + File.separatorChar
					+ ((GUIDInterface) file).getGUID());

			FileOutputStream fileOutputStream = new FileOutputStream(openFile);

			ObjectOutputStream objectOutputStream = null;

			try {
				objectOutputStream = new ObjectOutputStream(fileOutputStream);

				objectOutputStream.writeObject(file);

			} finally {

				if (objectOutputStream != null) {
					// Closing the ObjectOutputStream also closes the FileOutputStream under it.
					objectOutputStream.close();
				}

			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean add(E element) {

		// Appends at the next free position; with 3 elements stored it writes into folder 00003.
		return addFile(element, size());
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		return false;
	}

	@Override
	public E get(int index) {
		return getFile(index);
	}

	public SerializedList(File folder) {

		this.folder = folder;

		if (!folder.exists()) {
			folder.mkdirs();
		}

	}

	@SuppressWarnings("unchecked")
	private E getFile(int index) {

		// A cache hit returns the earlier result without any disk access.
		if (index == lastIndex) {

			return lastObject;

		} else {

			// Set before reading, so a failed read leaves null cached for this index until the
			// next write clears it.
			lastIndex = index;

			FileInputStream fileInputStream = null;

			try {

				File file = getIndexFile(index);

				if (file != null) {

					fileInputStream = new FileInputStream(file);

					ObjectInputStream objectInputStream = null;
					Object o = null;

					try {
						objectInputStream = new ObjectInputStream(fileInputStream);
						o = objectInputStream.readObject();

					} finally {

						if (objectInputStream != null) {
							objectInputStream.close();
						}

						if (fileInputStream != null) {
							fileInputStream.close();
						}
					}

					lastObject = (E) o;

					return lastObject;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			lastObject = null;

			return null;
		}
	}

	private static String formatIndex(int val) {
		DecimalFormat format = new DecimalFormat();
		// temos que inibir os separadores de dezenas da forma decimal para
		// poder formatar o Id no formato #####
		format.setGroupingSize(0);
		// Pads to at least five digits: 42 gives "00042", while 123456 keeps all six digits, so
		// name order matches numeric order only up to 99999.
		format.setMinimumIntegerDigits(5);
		return format.format(val);
	}

	@Override
	public int lastIndexOf(Object o) {
		return -1;
	}

	@Override
	public int size() {

		// list() is null when the folder is missing or cannot be read, and that counts as empty.
		if (folder.list() != null) {
			return folder.list().length;
		} else {
			return 0;
		}
	}

	@Override
	public E remove(int index) {

		E removed = null;

		if (index >= 0) {

			// The element is read before its files are deleted, because nothing is left to read
			// afterwards.
			removed = get(index);

			if (removeFile(index)) {

				lastIndex = -1;

				File[] files = folder.listFiles();
				Arrays.sort(files);

				if (index < size()) {

					int index_r = index;

					// Shifts later folders down from the lowest up so each target is free;
					// removing 1 from 00000..00003 leaves [00000, 00002, 00003], which become
					// 00000, 00001, 00002.
					for (int i = index_r; i < files.length; i++) {

						File file = files[index_r];

						File d = new File(file.getParent() + File.separatorChar
								+ formatIndex(Integer.parseInt(file.getName()) - 1));
						file.renameTo(d);

						index_r = i + 1;
					}
				}
			}
		}

		return removed;
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		return null;
	}

	@Override
	public int indexOf(Object o) {
		int size = size();
		int index = 0;

		// Compares each position's file name with o's GUID, listing one folder per step; o must
		// implement GUIDInterface.
		for (int i = index; i < size; i++) {
			File file = getIndexFile(index);

			if (file.getName().equals(((GUIDInterface) o).getGUID())) {
				return index;
			}
			index = i + 1;
		}

		return -1;
	}

	@Override
	public boolean isEmpty() {

		return size() == 0;
	}

	@Override
	public boolean contains(Object o) {

		return indexOf(o) != -1;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return false;
	}

}
