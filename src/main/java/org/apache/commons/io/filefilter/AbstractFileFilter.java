package org.apache.commons.io.filefilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.file.PathVisitor;
import org.apache.commons.io.function.IOSupplier;

/**
 * Abstract class that implements a simple filter for file filters with a toString() for Diagnostics.
 */
public abstract class AbstractFileFilter implements IOFileFilter, PathVisitor {

    // Maps an accept decision to CONTINUE or TERMINATE.
    static FileVisitResult toDefaultFileVisitResult(final boolean accept) {
        return accept ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
    }

    private final FileVisitResult a_4;

    private final FileVisitResult b;

    /**
     * Constructs a new instance.
     */
    public AbstractFileFilter() {
        // By default a rejected path yields TERMINATE, which ends the whole walk, not just that
        // subtree.
        this(FileVisitResult.CONTINUE, FileVisitResult.TERMINATE);
    }

    /**
     * Constructs a new instance.
     *
     * @param continueResult  The value to return for an accepted path.
     * @param terminateResult The value to return for a rejected path.
     */
    protected AbstractFileFilter(final FileVisitResult continueResult, final FileVisitResult terminateResult) {
        this.a_4 = continueResult;
        this.b = terminateResult;
    }

    // Appends the elements separated by commas.
    void append(final Object[] array, final StringBuilder buffer) {
        // For {"a", "b"} this appends a,b with no trailing comma. An empty array appends nothing.
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append(array[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean accept(final File file) {
        Objects.requireNonNull(file, "file");
        // accept(File) and accept(File, String) call each other. A subclass must override at least
        // one, or the calls recurse until StackOverflowError.
        return accept(file.getParentFile(), file.getName());
    }

    /** {@inheritDoc} */
    @Override
    public boolean accept(final File dir, final String name) {
        Objects.requireNonNull(name, "name");
        return accept(new File(dir, name));
    }

    // Appends the elements separated by commas.
    void append(final List<?> list, final StringBuilder buffer) {
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append(list.get(i));
        }
    }

    // Returns the supplied result, or the error policy if the supplier fails.
    FileVisitResult get(final IOSupplier<FileVisitResult> function) {
        try {
            return function.get();
        } catch (final IOException e) {
            // Only IOException goes to handle. Runtime exceptions from the supplier propagate.
            return handle(e);
        }
    }

    /**
     * Handles an error.
     *
     * @param t The exception.
     * @return The policy decision.
     */
    protected FileVisitResult handle(final Throwable t) {
        // The default policy ends the walk on any error.
        return FileVisitResult.TERMINATE;
    }

    @Override
    public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) {
        // exc is not examined, so an error listing a directory does not stop the walk.
        return FileVisitResult.CONTINUE;
    }

    /** {@inheritDoc} */
    @Override
    public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attributes) {
        return accept(dir, attributes);
    }

    // Picks the configured result for an accept decision.
    FileVisitResult toFileVisitResult(final boolean accept) {
        // Unlike toDefaultFileVisitResult, this uses the results passed to the constructor.
        return accept ? a_4 : b;
    }

    /**
     * Provides a String representation of this file filter.
     *
     * @return a String representation
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /** {@inheritDoc} */
    @Override
    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) throws IOException {
        return accept(file, attributes);
    }

    /** {@inheritDoc} */
    @Override
    public FileVisitResult visitFileFailed(final Path file, final IOException exc) {
        // A failed visit continues the walk whatever exc holds.
        return FileVisitResult.CONTINUE;
    }
}
