/*
 * Matches class names against a wildcard pattern using FilenameUtils.wildcardMatch, where ? is one
 * character and * is any run; for example, app.model.* matches app.model.User.
 */
package app.serialization;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.serialization.ClassNameMatcher;

public final class WildcardClassNameMatcher implements ClassNameMatcher {
    private final String pattern;

    public WildcardClassNameMatcher(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean matches(String className) {
        return FilenameUtils.wildcardMatch(className, pattern);
    }
}
