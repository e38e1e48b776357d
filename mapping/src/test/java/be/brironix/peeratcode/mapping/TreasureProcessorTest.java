/*
 * Runs the system compiler twice on the Chest example, with the processor on the class path and
 * one generated-source directory. The first run must write, compile and delete Badge.java, leaving
 * a Badge class whose getBadge returns TreasureInABottle.context. The second run must find
 * Badge.class and stop.
 */
package be.brironix.peeratcode.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TreasureProcessorTest {

	@TempDir
	Path dir;

	/** Compiles the example source with the processor found on the class path, as a user's javac finds it. */
	private String compile(Path gen) throws Exception {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		String classes = new File(TreasureProcessor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null)) {
			// -s sets the SOURCE_OUTPUT the processor resolves, and -Acolor=blue comes back in the
			// warnings as "color -> blue"; the relative path to Chest.java resolves against the
			// working directory.
			compiler.getTask(null, files, diagnostics, List.of("-cp", classes, "-s", gen.toString(), "-d", dir.resolve("out").toString(), "-Acolor=blue"), null,
					files.getJavaFileObjects(new File("example/Chest.java"))).call();
		}
		// A null locale gives the default one.
		return diagnostics.getDiagnostics().stream().map(d -> d.getMessage(null)).collect(Collectors.joining("\n"));
	}

	@Test
	public void writesBadgeOnceThenFindsIt() throws Exception {
		Path gen = Files.createDirectories(dir.resolve("gen"));
		String first = compile(gen);
		assertTrue(first.contains("color -> blue"), first);
		assertTrue(first.contains("We created it !"), first);
		Path badge = gen.resolve("be/brironix/peeratcode/model");
		assertTrue(Files.exists(badge.resolve("Badge.class")));
		assertFalse(Files.exists(badge.resolve("Badge.java")));

		try (URLClassLoader loader = new URLClassLoader(new URL[] { gen.toUri().toURL() }, getClass().getClassLoader())) {
			// The loader asks the test's loader first, so Badge shares this TreasureInABottle and
			// its static; 42 comes back whatever the argument.
			TreasureInABottle.context = 42;
			assertEquals(42, loader.loadClass("be.brironix.peeratcode.model.Badge").getMethod("getBadge", int.class).invoke(null, 7));
		}

		// Same gen directory, so Badge.class exists already and the processor returns before
		// writing anything.
		String second = compile(gen);
		assertTrue(second.contains("I was created it"), second);
		assertFalse(second.contains("We created it !"), second);
	}
}
