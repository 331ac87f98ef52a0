/*
 * Checks ContentType's two lookups: an exact match on the lowercase key, and the first type whose
 * name occurs in the given string.
 */
package cn.com.pc.recommend.starter.es.common;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ContentTypeTest {

    @Test
    void getSourceByNameMatchesTheLowercaseKey() {
        assertThat(ContentType.getSourceByName("short_message")).isEqualTo(ContentType.ShortMessage);
        // A differently cased name gives null, not a match.
        assertThat(ContentType.getSourceByName("Video")).isNull();
    }

    @Test
    void getSourceByContainsNameGivesTheFirstContainedType() {
        assertThat(ContentType.getSourceByContainsName("video_ad")).isEqualTo("Video");
        assertThat(ContentType.getSourceByContainsName("live")).isNull();
    }
}
