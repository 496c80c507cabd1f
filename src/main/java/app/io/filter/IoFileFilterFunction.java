/*
 * Acts as an identity function for IOFileFilter values, returning the same filter but throwing
 * NullPointerException on null.
 */
package app.io.filter;

import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.io.filefilter.IOFileFilter;

public final class IoFileFilterFunction implements Function<IOFileFilter, IOFileFilter> {
        @Override
        public IOFileFilter apply(IOFileFilter filter) {
            Objects.requireNonNull(filter);
            return filter;
        }
    }
