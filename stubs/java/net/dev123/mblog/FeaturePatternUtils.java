// Stand-in for net.dev123's FeaturePatternUtils: patterns of the features in microblog text.
package net.dev123.mblog;

import net.dev123.commons.ServiceProvider;

import java.util.regex.Pattern;

public class FeaturePatternUtils {
    /** "@" and a name of CJK letters, letters, digits, "_" or "-"; a match starts with the "@". */
    private static final Pattern SINA_MENTION = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");

    public static Pattern getMentionPattern(ServiceProvider serviceProvider) {
        return SINA_MENTION;
    }
}
