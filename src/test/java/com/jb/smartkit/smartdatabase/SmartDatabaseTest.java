/*
 * Robolectric tests that drive SmartDatabase end to end through annotated model classes: opening,
 * asset copy, migration, the insert, update, delete and fetch of models, collections, counts,
 * queries, references and file operations. Each test opens a database through a helper or an
 * explicit call, changes rows through model methods or the database, and checks them with counts,
 * Query lookups or fresh fetches. Background variants report through callbacks that push into a
 * shared blocking queue, which the test then polls. A setup step links the device data path before
 * every test so that asset copy and dump find their files.
 */
package com.jb.smartkit.smartdatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.SmartCursor;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;
import com.jb.smartkit.smartdatabase.database.SmartModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SmartDatabaseTest {

	/**
	 * Integer key left null before insert, so the tests can check that insert fills it with a
	 * generated value.
	 */
	@TableName("owners")
	static class Owner extends SmartModel {
		@Column(value = "id", primaryKey = true)
		Integer id;
		@Column("name")
		String name;
	}

	@TableName("pets")
	static class Pet extends SmartModel {
		@Column(value = "id", primaryKey = true)
		private long id;
		@Column("name")
		String name;
		@Column("age")
		int age;
		/**
		 * A reference column: per SmartCursor it is read back as an Owner holding only its key
		 * columns, or as null when they are all NULL.
		 */
		@Column("owner")
		Owner owner;
	}

	@TableName("notes")
	static class Note extends SmartModel {
		@Column(value = "id", primaryKey = true)
		String id;
		@Column("text")
		String text;
		@Column("created")
		Date created;
		@Column("done")
		boolean done;
		@Column("data")
		byte[] data;
		@Column("weight")
		Double weight;
	}

	@TableName("books")
	static class Book extends SmartModel {
		@Column(value = "id", primaryKey = true)
		Integer id;
		@Column("title")
		String title;
	}

	static class Stray extends SmartModel {
	}

	/**
	 * Passed as the updater class; SmartDatabaseBuilder finds onUpgrade by reflection, makes it
	 * accessible and calls it on an instance built through the implicit no-argument constructor.
	 */
	static class Migration {
		/**
		 * Static so the test can read which versions the reflective call received, since the
		 * instance is not reachable from outside.
		 */
		static int[] versions;

		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			versions = new int[]{oldVersion, newVersion};
			// SQLite's || concatenation appends the suffix to every stored title, which the
			// migration test then looks for.
			db.execSQL("UPDATE books SET title = title || ' (2nd ed.)'");
		}
	}

	private Context context;
	/**
	 * Callbacks of the background methods add their result here; LinkedBlockingQueue hands values
	 * safely from the worker thread to the test thread.
	 */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

	/**
	 * On a device <data dir>/data/<package>/databases holds the databases that the asset copy and
	 * dump use; here that path is linked to the app's data folder.
	 */
	@Before
	public void linkDataDirectory() throws Exception {
		context = RuntimeEnvironment.getApplication();
		File link = new File(Environment.getDataDirectory(), "data/" + context.getPackageName());
		// createSymbolicLink fails when the path already exists, so any link left from an earlier
		// test is removed first.
		Files.deleteIfExists(link.toPath());
		Files.createSymbolicLink(link.toPath(), context.getDataDir().toPath());
	}

	private SmartDatabase open() {
		// Database file "pets" with no updater, version 1 and no asset; Book and Stray are not
		// registered here.
		return SmartDatabase.open(context, "pets", null, 1, null, Owner.class, Pet.class, Note.class);
	}

	private Object awaitResult() throws InterruptedException {
		// Returns null after ten seconds, so a callback that never fires makes the following
		// assertion fail instead of hanging the test.
		return results.poll(10, TimeUnit.SECONDS);
	}

	private static Owner owner(String name) {
		Owner owner = new Owner();
		owner.name = name;
		return owner;
	}

	private static Pet pet(String name, int age, Owner owner) {
		Pet pet = new Pet();
		pet.name = name;
		pet.age = age;
		pet.owner = owner;
		return pet;
	}

	private static Book book(int id) {
		Book book = new Book();
		book.id = id;
		// Loads the row whose key was just set, filling the title.
		book.fetch();
		return book;
	}

	@Test
	public void openCreatesTableForEachModel() {
		SmartDatabase database = open();
		assertEquals(0, database.countTable(Owner.class));
		assertEquals(0, database.countTable(Pet.class));
		assertEquals(0, database.countTable(Note.class));
		// Stray has no TableName and is not registered, so counting or inserting it must throw.
		assertThrows(RuntimeException.class, () -> database.countTable(Stray.class));
		assertThrows(RuntimeException.class, () -> new Stray().insert());
	}

	@Test
	public void openCopiesPrebuiltDatabaseFromAssets() {
		SmartDatabase database = SmartDatabase.open(context, "library.db", null, 1, "library.db", Book.class);
		assertEquals(3, database.countTable(Book.class));
		// The rows come from the asset, so three books exist before any insert.
		assertEquals("Ulysses", book(3).title);
		// a later open keeps what was saved
		Book dune = book(1);
		dune.title = "Dune Messiah";
		dune.update();
		database.close();
		// Reopening with the same asset name must keep the updated row rather than copy the asset
		// over it again.
		SmartDatabase.open(context, "library.db", null, 1, "library.db", Book.class);
		assertEquals("Dune Messiah", book(1).title);
	}

	@Test
	public void openMigratesThroughUpdater() {
		// Version 2 against the asset at version 1 triggers onUpgrade with old 1 and new 2 before
		// the tables are prepared.
		SmartDatabase.open(context, "library.db", Migration.class, 2, "library.db", Book.class);
		assertArrayEquals(new int[]{1, 2}, Migration.versions);
		assertEquals("Dune (2nd ed.)", book(1).title);
	}

	@Test
	public void insertGeneratesKeysAndKeepsCounterAcrossOpens() {
		SmartDatabase database = open();
		Owner ann = owner("Ann");
		Owner bob = owner("Bob");
		assertTrue(ann.insert());
		assertTrue(bob.insert());
		// Keys are generated in sequence, so the second owner gets the first key plus one.
		assertEquals(ann.id + 1, (int) bob.id);
		// a stored model keeps its key and replaces its row
		ann.name = "Anna";
		assertTrue(ann.insert());
		// Inserting an already stored model keeps its key and replaces its row, so the count stays
		// at 2.
		assertEquals(bob.id - 1, (int) ann.id);
		assertEquals(2, database.countTable(Owner.class));

		Note note = new Note();
		assertTrue(note.insert());
		// A String primary key is filled with a random UUID, which UUID.fromString parses.
		assertNotNull(UUID.fromString(note.id));

		database.close();
		database = open();
		Owner cid = owner("Cid");
		cid.insert();
		// After close and reopen the next key continues from the last one, so the counter is not
		// reset.
		assertEquals(bob.id + 1, (int) cid.id);
		assertEquals(3, database.countTable(Owner.class));
	}

	@Test
	public void updateChangesStoredModelByKey() {
		open();
		Owner ann = owner("Ann");
		ann.insert();
		ann.name = "Anna";
		assertTrue(ann.update());
		Owner loaded = new Owner();
		loaded.id = ann.id;
		loaded.fetch();
		assertEquals("Anna", loaded.name);

		Owner absent = owner("Nobody");
		absent.id = 999;
		// No row has key 999, so update reports false instead of inserting.
		assertFalse(absent.update());
	}

	@Test
	public void deleteRemovesStoredModelByKey() {
		SmartDatabase database = open();
		Owner ann = owner("Ann");
		ann.insert();
		owner("Bob").insert();
		assertTrue(ann.delete());
		// The second delete finds no row with that key and returns false.
		assertFalse(ann.delete());
		assertEquals(1, database.countTable(Owner.class));
	}

	@Test
	public void fetchLoadsFieldsOfEachType() {
		open();
		Note note = new Note();
		note.text = "hello";
		// SmartCursor reads Date columns as epoch milliseconds, so the value must survive the
		// round trip unchanged.
		note.created = new Date(1700000000000L);
		note.done = true;
		note.data = new byte[]{1, 2, 3};
		note.insert();

		Note loaded = new Note();
		loaded.id = note.id;
		loaded.fetch();
		assertEquals("hello", loaded.text);
		assertEquals(note.created, loaded.created);
		// Boolean is stored as 1 or 0 and read back as getLong != 0.
		assertTrue(loaded.done);
		assertArrayEquals(note.data, loaded.data);
		// weight was never set; a NULL column read as Double gives null.
		assertNull(loaded.weight);
	}

	@Test
	public void collectionsAreInsertedUpdatedAndDeleted() throws Exception {
		SmartDatabase database = open();
		List<Owner> owners = Arrays.asList(owner("Ann"), owner("Bob"), owner("Cid"));
		assertTrue(database.insertAll(owners));
		owners.get(0).name = "Anna";
		assertTrue(database.updateAll(owners));
		assertEquals(1, new Query<>(Owner.class).whereEqual("name", "Anna").findList().size());
		// Deletes Anna and Bob, leaving Cid as the only row.
		assertTrue(database.deleteAll(owners.subList(0, 2)));
		assertEquals(1, database.countTable(Owner.class));
		// An empty list yields false.
		assertFalse(database.insertAll(Collections.<Owner>emptyList()));

		List<Owner> more = Arrays.asList(owner("Dan"), owner("Eve"));
		database.insertAllInBackground(more, results::add);
		assertEquals(true, awaitResult());
		more.get(0).name = "Danny";
		database.updateAllInBackground(more, results::add);
		assertEquals(true, awaitResult());
		database.deleteAllInBackground(more, results::add);
		// The two background inserts and deletes cancel out, so Cid still stands alone.
		assertEquals(true, awaitResult());
		assertEquals(1, database.countTable(Owner.class));
	}

	@Test
	public void countTableCountsRows() throws Exception {
		SmartDatabase database = open();
		owner("Ann").insert();
		owner("Bob").insert();
		assertEquals(2, database.countTable(Owner.class));
		database.countTableInBackground(Owner.class, results::add);
		// The callback delivers a Long, so the expected value must be 2L; an Integer 2 would not
		// be equal.
		assertEquals(2L, awaitResult());
	}

	@Test
	public void conditionTextIsBoundAsOneValue() throws Exception {
		SmartDatabase database = open();
		owner("Ann").insert();
		owner("Bob").insert();
		// The expected counts show that "1" matches every row and "0" none.
		assertEquals(2, database.countWhere(Owner.class, "1"));
		assertEquals(0, database.countWhere(Owner.class, "0"));
		assertTrue(database.exists(Owner.class, "1"));
		assertFalse(database.exists(Owner.class, "0"));
		assertFalse(database.deleteWhereB(Owner.class, "0"));

		database.countWhereInBackground(Owner.class, "1", results::add);
		assertEquals(2L, awaitResult());
		database.existsInBackground(Owner.class, "1", results::add);
		assertEquals(true, awaitResult());
		database.deleteWhereInBackground(Owner.class, "0", results::add);
		// deleteWhere reports a Long count of removed rows, while deleteWhereB reports false when
		// nothing was removed.
		assertEquals(0L, awaitResult());
		database.deleteWhereBInBackground(Owner.class, "0", results::add);
		assertEquals(false, awaitResult());
		assertEquals(2, database.deleteWhere(Owner.class, "1"));
		assertEquals(0, database.countTable(Owner.class));
	}

	@Test
	public void queryFiltersOrdersGroupsAndLimits() throws Exception {
		open();
		Owner ann = owner("Ann");
		Owner bob = owner("Bob");
		for (Pet pet : Arrays.asList(pet("Rex", 5, ann), pet("Tom", 3, ann), pet("Max", 7, bob), pet("Bo", 1, bob))) {
			pet.insert();
		}
		List<Pet> found = new Query<>(Pet.class).whereGrater("age", 2).orderBy("name").limit(2, 1).findList();
		// Ages above 2 leave Rex, Tom and Max; ordered by name they are Max, Rex, Tom, and offset
		// 1 with limit 2 gives Rex and Tom.
		assertEquals(Arrays.asList("Rex", "Tom"), Arrays.asList(found.get(0).name, found.get(1).name));
		assertEquals(1, new Query<>(Pet.class).orderBy("age").limit(1).findList().size());

		SmartCursor grouped = new Query<>(Pet.class).groupBy("owner").findCursor();
		// Four pets share two owners, so grouping by owner yields two rows.
		assertEquals(2, grouped.getCount());
		grouped.close();

		Pet max = new Pet();
		// Fills an existing instance from the first matching row rather than creating a new one.
		new Query<>(Pet.class).whereEqual("name", "Max").fetch(max);
		assertEquals(7, max.age);

		new Query<>(Pet.class).whereLess("age", 4).findInBackground(results::add);
		// Ages below 4 match Tom (3) and Bo (1).
		assertEquals(2, ((List<?>) awaitResult()).size());
	}

	@Test
	public void referencesAreStoredAsKeysAndLoadedWithThem() {
		SmartDatabase database = open();
		Owner ann = owner("Ann");
		pet("Rex", 5, ann).insert();
		pet("Tom", 3, owner("Bob")).insert();
		assertNotNull(ann.id);

		// A model passed as value is matched through its stored key, so only Ann's pet is found.
		List<Pet> pets = new Query<>(Pet.class).whereEqual("owner", ann).findList();
		assertEquals(1, pets.size());
		Pet rex = pets.get(0);
		assertEquals(ann.id, rex.owner.id);
		// The loaded reference carries only its key columns, so name stays null until fetched.
		assertNull(rex.owner.name);

		// the loaded reference stands for the stored owner, so update does not insert it again
		rex.age = 6;
		assertTrue(rex.update());
		// Only Ann and Bob exist; the key-only owner was not stored again.
		assertEquals(2, database.countTable(Owner.class));
		assertEquals(1, new Query<>(Pet.class).whereEqual("owner", ann).whereEqual("age", 6).findList().size());

		rex.owner.fetch();
		assertEquals("Ann", rex.owner.name);

		assertTrue(pet("Bo", 1, null).insert());
		Pet bo = pet(null, 0, ann);
		// The fetch overwrites the preset owner with null because Bo's reference columns are all
		// NULL.
		new Query<>(Pet.class).whereEqual("name", "Bo").fetch(bo);
		assertNull(bo.owner);
	}

	@Test
	public void fetchOfPrivateKeyFirstAfterOpenLoadsThatRow() {
		SmartDatabase database = open();
		Owner ann = owner("Ann");
		Pet third = null;
		for (String name : Arrays.asList("Rex", "Tom", "Max")) {
			third = pet(name, 1, ann);
			third.insert();
		}
		database.close();
		open();
		Pet loaded = new Pet();
		// Pet's key is a private long, filled by insert; fetching by it after reopening must load
		// the third row.
		loaded.id = third.id;
		loaded.fetch();
		assertEquals("Max", loaded.name);
	}

	@Test
	public void dumpCopiesDatabaseToExternalStorage() {
		SmartDatabase database = open();
		owner("Ann").insert();
		database.dump();
		File backup = new File(Environment.getExternalStorageDirectory(), "pets.db");
		assertTrue(backup.exists());
		// The copy must be byte for byte the same size as the database file.
		assertEquals(context.getDatabasePath("pets").length(), backup.length());
	}

	@Test
	public void dropDeletesDatabaseFile() {
		SmartDatabase database = open();
		assertTrue(context.getDatabasePath("pets").exists());
		database.drop();
		assertFalse(context.getDatabasePath("pets").exists());
	}

	@Test
	public void closeClosesDatabaseAndTables() {
		SmartDatabase database = open();
		database.close();
		// After close, using the database throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> database.countTable(Owner.class));
	}
}
