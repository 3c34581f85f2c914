/*
 * Checks SQLiteDatabaseManager's object mapping with small SQLiteObject subclasses. Their fields,
 * which use an underscore prefix or suffix, become columns queried by the bare name, such as
 * title, pin or level. The tests cover nested objects, lists, ObjectList, self-referencing types,
 * unset fields, and secure objects whose fields are encrypted with a per-object key. They also
 * show that purgeTable and dropTable reset object IDs.
 */
package com.quarofen.core.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarofen.core.sqlite.schema.object.SQLiteObject;
import com.quarofen.core.sqlite.schema.object.SQLiteSecureObject;
import com.quarofen.core.utils.ObjectList;
import com.quarofen.holco.penny.PennyTestRunner;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PennyTestRunner.class)
public class SQLiteDatabaseManagerTest {

	public static class Tag extends SQLiteObject {
		private String _name;

		public void setName(String name) {
			_name = name;
		}
	}

	public static class Note extends SQLiteObject {
		private String _title;
		private Boolean _done;
		private Long _size;
		/**
		 * The trailing underscore still maps to a "label" value that reads back.
		 */
		private String label_;
		private Tag _tag;
		/**
		 * A List of objects is saved and read back in order.
		 */
		private List<Tag> _tags;

		public void setTitle(String title) {
			_title = title;
		}

		public void setDone(Boolean done) {
			_done = done;
		}

		public void setSize(Long size) {
			_size = size;
		}

		public void setLabel(String label) {
			label_ = label;
		}

		public void setTag(Tag tag) {
			_tag = tag;
		}

		public void setTags(List<Tag> tags) {
			_tags = tags;
		}
	}

	/**
	 * Fields of a secure object are encrypted with getEncryptionKeyForObject's key, except the
	 * fields named by preventEncryptionFor. Here level stays plain so it can be queried.
	 */
	public static class Secret extends SQLiteObject implements SQLiteSecureObject {
		private String _pin;
		private int _level;

		public void setPin(String pin) {
			_pin = pin;
		}

		public void setLevel(int level) {
			_level = level;
		}

		public String getEncryptionKeyForObject() {
			return "key";
		}

		public List<String> preventEncryptionFor() {
			return Arrays.asList("level");
		}
	}

	public static class Node extends SQLiteObject {
		/**
		 * A field of its own type, so saving must handle a nested object of the same class.
		 */
		private Node _parent;
		private BigInteger _size;
		private List<Tag> _tags;
		/**
		 * ObjectList wraps its items, and an unset one must still come back with an empty list.
		 */
		private ObjectList<Tag> _labels;

		public void setParent(Node parent) {
			_parent = parent;
		}

		public void setSize(BigInteger size) {
			_size = size;
		}

		public void setTags(List<Tag> tags) {
			_tags = tags;
		}

		public void setLabels(ObjectList<Tag> labels) {
			_labels = labels;
		}
	}

	public static class Vault extends SQLiteObject implements SQLiteSecureObject {
		private byte[] _data;
		private BigInteger _number;
		private Integer _count;

		public void setData(byte[] data) {
			_data = data;
		}

		public void setNumber(BigInteger number) {
			_number = number;
		}

		public void setCount(Integer count) {
			_count = count;
		}

		public String getEncryptionKeyForObject() {
			return "key";
		}

		public List<String> preventEncryptionFor() {
			// An empty list means every field is encrypted, including the byte array and
			// BigInteger.
			return Arrays.asList();
		}
	}

	private static Tag tag(String name) {
		Tag tag = new Tag();
		tag.setName(name);
		return tag;
	}

	@Test
	public void savesGetsListsResolvesAndDeletes() throws Exception {
		Note note = new Note();
		note.setTitle("Milk");
		note.setDone(true);
		note.setSize(5L);
		note.setLabel("shop");
		note.setTag(tag("red"));
		note.setTags(Arrays.asList(tag("a"), tag("b")));
		Secret secret = new Secret();
		secret.setPin("1234");
		secret.setLevel(2);

		// saveObject returns the saved object with its new ID, which is used to read it back.
		Note read = SQLiteDatabaseManager.getWithObjectId(Note.class, SQLiteDatabaseManager.saveObject(note).getObjectId());

		assertEquals("Milk", read._title);
		assertEquals(true, read._done);
		assertEquals(5L, (long) read._size);
		assertEquals("shop", read.label_);
		assertEquals("red", read._tag._name);
		assertEquals("b", read._tags.get(1)._name);
		// The where clause is passed as raw SQL using the bare column name.
		assertEquals(1, SQLiteDatabaseManager.list(Note.class, "title = 'Milk'").size());
		assertEquals(1, SQLiteDatabaseManager.getCount(Note.class));
		// resolve finds the stored row by one column and value, so its ID equals the saved note's.
		assertEquals(read.getObjectId(), SQLiteDatabaseManager.resolve(new Note(), "title", "Milk").getObjectId());
		SQLiteDatabaseManager.saveObject(secret);
		// The query on level works because that field is stored unencrypted, and the pin comes
		// back decrypted.
		assertEquals("1234", SQLiteDatabaseManager.get(Secret.class, "level = 2")._pin);
		// The pin is stored encrypted, so comparing the column with the plain text finds nothing.
		assertTrue(SQLiteDatabaseManager.list(Secret.class, "pin = '1234'").isEmpty());
		SQLiteDatabaseManager.deleteObject(read);
		// Deleting the only note leaves a count of 0.
		assertEquals(0, SQLiteDatabaseManager.getCount(Note.class));
	}

	@Test
	public void savesAParentOfItsOwnTypeUnsetFieldsAndSecretBytes() throws Exception {
		Node child = new Node();
		// The parent is a new, unsaved Node that is saved along with the child.
		child.setParent(new Node());

		Node read = SQLiteDatabaseManager.getWithObjectId(Node.class, SQLiteDatabaseManager.saveObject(child).getObjectId());

		assertNotNull(read._parent);
		assertNull(read._size);
		// Unset list fields come back empty rather than null, while the unset BigInteger stays
		// null.
		assertTrue(read._tags.isEmpty());
		assertTrue(read._labels.getItems().isEmpty());

		Vault vault = new Vault();
		// Arbitrary bytes must come back unchanged through encryption and storage.
		vault.setData(new byte[] { (byte) 0xC3, 0x28, (byte) 0xFF });
		// A negative BigInteger must keep its sign through encryption.
		vault.setNumber(BigInteger.valueOf(-129));
		SQLiteDatabaseManager.saveObject(vault);
		Vault readVault = SQLiteDatabaseManager.get(Vault.class);

		assertArrayEquals(new byte[] { (byte) 0xC3, 0x28, (byte) 0xFF }, readVault._data);
		assertEquals(BigInteger.valueOf(-129), readVault._number);
		// An unset Integer stays null instead of becoming 0.
		assertNull(readVault._count);
	}

	@Test
	public void purgeRestartsIdsAndDropForgetsTheTable() throws Exception {
		SQLiteDatabaseManager.saveObject(tag("a"));
		SQLiteDatabaseManager.saveObject(tag("b"));

		// After a purge the table is empty and the ID counter restarts, so the next tag gets ID 1.
		SQLiteDatabaseManager.purgeTable(Tag.class);
		assertEquals(0, SQLiteDatabaseManager.getCount(Tag.class));
		assertEquals(1, SQLiteDatabaseManager.saveObject(tag("c")).getObjectId());

		// A save after the drop recreates the table, which again starts at ID 1 and holds only the
		// new tag.
		SQLiteDatabaseManager.dropTable(Tag.class);
		assertEquals(1, SQLiteDatabaseManager.saveObject(tag("d")).getObjectId());
		assertEquals("d", SQLiteDatabaseManager.get(Tag.class)._name);
	}
}
