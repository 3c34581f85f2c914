/*
 * Exercises ObjectStorage's asynchronous save, list, find, overwrite and delete calls on two small
 * types, Item and Stock. The await helper makes each callback call blocking: it passes a handler
 * that puts the result into a one-slot queue, then waits up to ten seconds for that result.
 * Deletes called with a null handler, and the handler-less saveObject, are not awaited; their
 * effect is checked by the awaited list calls that follow them.
 */
package com.quarofen.core.touch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quarofen.core.CompletionHandler;
import com.quarofen.holco.penny.PennyTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PennyTestRunner.class)
public class ObjectStorageTest {

	static class Item {
		String id;
		String name;

		Item(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static class Stock {
		int count;

		Stock(int count) {
			this.count = count;
		}
	}

	/** Runs the call and waits for its completion handler's result. */
	private static <T> T await(java.util.function.Consumer<CompletionHandler<T>> call) throws Exception {
		final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
		call.accept((result, error) -> results.add(new Object[] { result }));
		// Only the result is returned; the handler's error argument is ignored. If nothing arrives
		// within ten seconds, poll returns null and the indexing throws, which fails the test.
		return (T) results.poll(10, TimeUnit.SECONDS)[0];
	}

	@Test
	public void savesListsFindsOverwritesAndDeletes() throws Exception {
		ObjectStorageTest.<Void>await(handler -> ObjectStorage.saveObject(new Item("a", "first"), handler));
		Thread.sleep(5);
		ObjectStorageTest.<Void>await(handler -> ObjectStorage.saveObject(new Item("b", "second"), handler));
		// Reads every file in the app's files directory after the second save. None may contain
		// the second item's name as plain text.
		for (File file : ContextUtils.getInstance().getApplicationContext().getFilesDir().listFiles()) {
			assertFalse(FileUtils.readFileToString(file, "UTF-8").contains("second"));
		}
		assertEquals(2, ObjectStorageTest.<List<Item>>await(handler -> ObjectStorage.getObjectList(Item.class, handler)).size());
		assertEquals("second", ObjectStorageTest.<Item>await(handler -> ObjectStorage.getObjectWithPropertyMatching(Item.class, "id", "b", handler)).name);

		ObjectStorageTest.<Void>await(handler -> ObjectStorage.overwriteObjectWithPropertyMatching(Item.class, new Item("a", "renamed"), "id", "a", handler));
		Item renamed = null;
		// The overwrite may not show up right away, so the lookup by the new name is retried up to
		// 50 times until it finds the object.
		for (int i = 0; i < 50 && renamed == null; i++) {
			renamed = ObjectStorageTest.<Item>await(handler -> ObjectStorage.getObjectWithPropertyMatching(Item.class, "name", "renamed", handler));
		}
		assertEquals("a", renamed.id);

		// Deleted without a handler and without waiting; the list call that follows expects one
		// Item left.
		ObjectStorage.deleteObjectWithPropertyMatching(Item.class, "id", "b", null);
		assertEquals(1, ObjectStorageTest.<List<Item>>await(handler -> ObjectStorage.getObjectList(Item.class, handler)).size());
		ObjectStorage.deleteObjects(Item.class, null);
		assertEquals(0, ObjectStorageTest.<List<Item>>await(handler -> ObjectStorage.getObjectList(Item.class, handler)).size());
	}

	@Test
	public void quickSavesKeepTheirOwnFilesAndNumbersMatchByValue() throws Exception {
		// Saves two equal counts and one different count in quick succession. All three must be
		// listed, so no save replaces another.
		for (int count : new int[] {1000, 1000, 7}) {
			ObjectStorage.saveObject(new Stock(count));
		}
		try {
			assertEquals(3, ObjectStorageTest.<List<Stock>>await(handler -> ObjectStorage.getObjectList(Stock.class, handler)).size());
			// The int 1000 is matched against the stored count by value, which finds the two
			// 1000s; the not-matching query leaves only the 7.
			assertEquals(2, ObjectStorageTest.<List<Stock>>await(handler -> ObjectStorage.getObjectListWithPropertyMatching(Stock.class, "count", 1000, handler)).size());
			assertEquals(1, ObjectStorageTest.<List<Stock>>await(handler -> ObjectStorage.getObjectListWithPropertyNotMatching(Stock.class, "count", 1000, handler)).size());
		} finally {
			ObjectStorage.deleteObjects(Stock.class, null);
		}
	}
}
