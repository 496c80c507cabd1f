/*
 * Exercises small helper classes in one Robolectric test class. The file helpers are run through
 * create, write, read, size, copy, rewrite and delete on a temporary directory. Builders and
 * factories are checked for Android view and clipboard objects, along with commons-io file
 * filters, a wildcard class-name matcher, a supplier-backed thread local and a null check.
 * Robolectric supplies the Android classes and the application context that the View needs.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.graphics.Insets;
import android.graphics.Region;
import android.view.ContentInfo;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;

import app.accessibility.TouchDelegateInfos;
import app.cast.NullChecks;
import app.compat.ClipContentInfoBuilders;
import app.compat.InsetsAnimationBounds;
import app.compat.InsetsAnimations;
import app.compat.WindowInsetsBuilders;
import app.files.FileReaders;
import app.files.FileSizes;
import app.files.FileWriters;
import app.files2.FileCopier;
import app.files2.FileDeleter;
import app.files2.TempFileCreator;
import app.ime.EditorInfoUtils;
import app.io.filter.IoFileFilterFunction;
import app.nio.FileLines;
import app.nio.LineWriters;
import app.serialization.WildcardClassNameMatcher;
import app.threading.SupplierThreadLocal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void fileHelpersReadWriteCopyAndRethrow() throws Exception {
        Path dir = Files.createTempDirectory("helpers");
        Path file = TempFileCreator.createTempFile(dir, "a", ".txt", new FileAttribute[0]);
        try (BufferedWriter writer = FileWriters.openWriter(file, StandardCharsets.UTF_8, new OpenOption[0])) {
            writer.write("one\ntwo\n");
        }
        try (BufferedReader reader = FileReaders.openReader(file, StandardCharsets.UTF_8)) {
            assertEquals("one", reader.readLine());
        }
        // The text written is one, newline, two, newline: eight bytes in UTF-8.
        assertEquals(8, FileSizes.size(file));
        Path copy = dir.resolve("b.txt");
        FileCopier.copy(file, copy, new java.nio.file.CopyOption[0]);
        // With no copy options, a second copy onto the now existing target must fail.
        assertThrows(FileAlreadyExistsException.class, () -> FileCopier.copy(file, copy, new java.nio.file.CopyOption[0]));
        try (BufferedWriter writer = LineWriters.openWriter(copy, new OpenOption[0])) {
            writer.write("three\n");
        }
        // Writing "three" to the copy leaves only that line, so this writer replaces the earlier
        // content rather than appending to it.
        assertEquals(List.of("three"), FileLines.readLines(copy));
        assertTrue(FileDeleter.deleteIfExists(copy));
        // After deletion, the size query throws the NIO NoSuchFileException instead of answering a
        // size.
        assertThrows(NoSuchFileException.class, () -> FileSizes.size(copy));
    }

    @Test
    public void androidHelpersBuildTheirObjects() {
        ClipData clip = ClipData.newPlainText("label", "text");
        // The built ContentInfo must hold the same ClipData object, not a copy.
        assertSame(clip, ClipContentInfoBuilders.newBuilder(clip, ContentInfo.SOURCE_CLIPBOARD).build().getClip());
        Insets insets = Insets.of(1, 2, 3, 4);
        WindowInsets built = WindowInsetsBuilders.newBuilder().setSystemWindowInsets(insets).build();
        assertEquals(insets, built.getSystemWindowInsets());
        // The animation keeps the 250 ms duration it was created with, and a null interpolator is
        // accepted.
        assertEquals(250, InsetsAnimations.create(WindowInsets.Type.ime(), null, 250).getDurationMillis());
        assertEquals(insets, InsetsAnimationBounds.create(Insets.NONE, insets).getUpperBound());
        View view = new View(RuntimeEnvironment.getApplication());
        // One region mapped to one view gives a touch-delegate info with exactly one region.
        assertEquals(1, TouchDelegateInfos.newInfo(Collections.singletonMap(new Region(0, 0, 10, 10), view)).getRegionCount());
        EditorInfo editorInfo = new EditorInfo();
        String[] types = {"image/png"};
        EditorInfoUtils.setContentMimeTypes(editorInfo, types);
        // The same array object must be stored on the EditorInfo, not a copy.
        assertSame(types, editorInfo.contentMimeTypes);
    }

    @Test
    public void filtersMatchersAndThreadLocals() throws Exception {
        AbstractFileFilter textFiles = new AbstractFileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".txt");
            }
        };
        // AbstractFileFilter.visitFile answers CONTINUE when accept(File) is true and TERMINATE
        // otherwise; null attributes are accepted.
        assertEquals(FileVisitResult.CONTINUE, textFiles.visitFile(Path.of("a.txt"), null));
        assertEquals(FileVisitResult.TERMINATE, textFiles.visitFile(Path.of("a.wav"), null));
        assertEquals(FileVisitResult.CONTINUE, new NameFileFilter("a.txt").visitFile(Path.of("a.txt"), null));
        // The two-argument accept joins the directory and the name and defers to accept(File), so
        // only the name's suffix matters here.
        assertTrue(textFiles.accept(new File("dir"), "b.txt"));

        IoFileFilterFunction function = new IoFileFilterFunction();
        // Applying the function to a filter gives back that same filter; a null input throws.
        assertSame(textFiles, function.apply(textFiles));
        assertThrows(NullPointerException.class, () -> function.apply(null));

        // The wildcard spans the package segments while the fixed ".Plugin" part is matched
        // case-sensitively, so the lower-case name is rejected.
        assertTrue(new WildcardClassNameMatcher("com.*.Plugin").matches("com.selrarel.smart_speech_sdk.Plugin"));
        assertFalse(new WildcardClassNameMatcher("com.*.Plugin").matches("com.selrarel.plugin"));

        AtomicInteger made = new AtomicInteger();
        SupplierThreadLocal local = new SupplierThreadLocal(made::incrementAndGet);
        // The supplier runs once per thread. The first get here makes 1 and the repeat reuses it;
        // the other thread's first get then makes 2.
        assertEquals(1, local.get());
        assertEquals(1, local.get());
        Object[] seen = {null};
        Thread other = new Thread(() -> seen[0] = local.get());
        other.start();
        other.join();
        assertEquals(2, seen[0]);

        // requireNull lets null through and rejects a non-null String with ClassCastException.
        NullChecks.requireNull(null);
        assertThrows(ClassCastException.class, () -> NullChecks.requireNull("x"));
    }
}
