/*
 * Checks how config lines split into tokens. Spaces separate tokens, and double quotes group
 * spaces into one token. Backslash escapes stay in the token as written. Empty quotes and an
 * unclosed quote add nothing, and a blank line gives no tokens.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import velbetor.lib.Velbetor_Config_Parse;

public class ConfigParseTest {
    static void parses(String line, String... tokens) {
        assertArrayEquals(line, tokens, Velbetor_Config_Parse.parse(line));
    }

    @Test
    public void spacesSplitTokensUnlessQuotedOrEscaped() {
        parses("/layout/0.xml  1a2b", "/layout/0.xml", "1a2b");
        parses("a \"b c\" d", "a", "b c", "d");
        parses("a\\ b c", "a\\ b", "c");
        parses("a \"\" b", "a", "b");
        parses("\"a \\\"b\\\" c\" d", "a \\\"b\\\" c", "d");
        parses("a\\\"b c", "a\\\"b", "c");
        parses("a \"", "a");
        parses("   ");
    }
}
