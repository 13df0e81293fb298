/*
 * Tests an updater that installs files dropped into a `u` folder under a temporary application
 * directory. Jars replace the main `kdl.jar` or libraries in `kdl_lib`, and `docx`/`xlsx` files go
 * to `Templates`. SQL scripts run against the H2 database `KDLg`, and results are logged to
 * `kdupdates.log`. The updater runs either in-process through `main` with `user.dir` redirected,
 * or as a child JVM whose working directory is the temporary folder.
 */
package zenlezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class kdlustartTest {

	/**
	 * JUnit supplies a fresh directory for each test, so files and the database never carry over
	 * between tests.
	 */
	@TempDir
	Path app;

	private void put(String name, String text) throws Exception {
		Path p = app.resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(app.resolve(name)), StandardCharsets.UTF_8);
	}

	private boolean has(String name) {
		return Files.exists(app.resolve(name));
	}

	/**
	 * Restores `user.dir` in `finally`, even if `main` throws, so later tests and the JVM see the
	 * original value.
	 */
	private void runUpdater() {
		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", app.toString());
		try {
			kdlustart.main(new String[0]);
		} finally {
			System.setProperty("user.dir", dir);
		}
	}

	private Connection db() throws Exception {
		// `MV_STORE=FALSE` selects H2's page store, whose file is `KDLg.h2.db`, the name checked
		// in the last test.
		return DriverManager.getConnection("jdbc:h2:" + app + File.separator + "KDLg;MV_STORE=FALSE", "sa", "");
	}

	@Test
	void mainProgramUpdate() throws Exception {
		put("kdl.jar", "old");
		put("u/kdl.jar", "new");
		runUpdater();
		assertEquals("new", read("kdl.jar"));
		assertFalse(has("u/kdl.jar"));
	}

	@Test
	void libraryUpdate() throws Exception {
		put("kdl_lib/poi.jar", "old");
		put("u/poi.jar", "new");
		runUpdater();
		assertEquals("new", read("kdl_lib/poi.jar"));
		assertFalse(has("u/poi.jar"));
		// the disk fills up while copying: the installed jar stays
		Files.write(app.resolve("u/poi.jar"), new byte[1 << 20]);
		// `$0` is the java binary and `$1` the classpath. `ulimit -f 100` caps written files far
		// below 1 MiB, and the JVM's performance-data file is disabled.
		new ProcessBuilder("sh", "-c", "ulimit -f 100; exec \"$0\" -XX:-UsePerfData -cp \"$1\" zenlezo.kdlustart",
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), System.getProperty("java.class.path"))
				.directory(app.toFile()).start().waitFor();
		assertEquals("new", read("kdl_lib/poi.jar"));
	}

	@Test
	void templateUpdate() throws Exception {
		put("u/act.docx", "d");
		put("u/list.xlsx", "x");
		runUpdater();
		assertEquals("d", read("Templates/act.docx"));
		assertEquals("x", read("Templates/list.xlsx"));
		assertFalse(has("u/act.docx") || has("u/list.xlsx"));
	}

	@Test
	void databaseUpdate() throws Exception {
		try (Connection c = db()) {
			c.createStatement().execute("create table t(id int)");
		}
		put("u/1.sql", "insert into t values(7);");
		runUpdater();
		try (Connection c = db()) {
			ResultSet rs = c.createStatement().executeQuery("select id from t");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
		}
		assertFalse(has("u/1.sql"));
	}

	@Test
	void updateLog() throws Exception {
		runUpdater();
		assertTrue(read("kdupdates.log").contains("обновления отутсвуют"));
		put("u/kdl.jar", "new");
		put("u/list.xlsx", "x");
		runUpdater();
		String log = read("kdupdates.log");
		assertTrue(log.contains("файл обновлен " + app.resolve("kdl.jar")));
		assertTrue(log.contains("файл обновлен " + app.resolve("Templates/list.xlsx")));
	}

	@Test
	void startAndHandOver() throws Exception {
		// Keeping attributes preserves the stub's executable bit.
		Files.copy(Paths.get("stubs/ukd.exe"), app.resolve("ukd.exe"), StandardCopyOption.COPY_ATTRIBUTES);
		put("u/kdl.jar", "new");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "zenlezo.kdlustart").directory(app.toFile()).start();
		// The updater itself must exit with 0 after handing over.
		assertEquals(0, p.waitFor());
		assertEquals("new", read("kdl.jar"));
		// The started program writes its log on its own schedule, so this polls up to 50 × 100 ms
		// = 5 s.
		for (int i = 0; i < 50 && !has("ukd.log"); i++) {
			Thread.sleep(100);
		}
		assertTrue(read("ukd.log").contains("ukd.exe started"));
	}

	@Test
	void failingScriptIsLoggedAndKept() throws Exception {
		// Creates an empty database file, so the failure comes from the missing table rather than
		// a missing database.
		db().close();
		put("u/bad.sql", "insert into missing values(1);");
		runUpdater();
		assertTrue(read("kdupdates.log").contains("Ошибка при выполнении скрипта"));
		assertTrue(has("u/bad.sql"));
	}

	@Test
	void scriptWithoutDatabaseAndOtherFilesStayInU() throws Exception {
		put("u/1.sql", "insert into t values(7);");
		put("u/notes.txt", "n");
		runUpdater();
		assertTrue(read("kdupdates.log").contains("Не найден файл базы данных"));
		assertTrue(has("u/1.sql"));
		assertEquals("n", read("u/notes.txt"));
		assertFalse(has("KDLg.h2.db"));
	}
}
