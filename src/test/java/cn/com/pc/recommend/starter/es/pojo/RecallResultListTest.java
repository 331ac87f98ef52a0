/*
 * Unit tests for RecallResultList with no Elasticsearch: the same nine list getters are applied to
 * fresh instances to check that deduplication strips the given ids from each list and that isEmpty
 * turns false once any single list has an entry. The tests fill the lists through the getters, so
 * they need the getters to return the live, modifiable lists.
 */
package cn.com.pc.recommend.starter.es.pojo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class RecallResultListTest {

    /**
     * The nine lists, the three "2" lists included.
     */
    private static final List<Function<RecallResultList, List<RecallResult>>> LISTS = Arrays.asList(
            RecallResultList::getHotArticle, RecallResultList::getHotArticle2,
            RecallResultList::getRealTimeArticle, RecallResultList::getRealTimeArticle2,
            RecallResultList::getLongTermArticle, RecallResultList::getLongTermArticle2,
            RecallResultList::getNewPostArticle, RecallResultList::getInterrestHotVideo,
            RecallResultList::getNewPostVideo);

    /**
     * Builds a result carrying only an id, the only field these tests read.
     */
    private static RecallResult result(String id) {
        RecallResult result = new RecallResult();
        result.setId(id);
        return result;
    }

    private static List<String> ids(List<RecallResult> results) {
        return results.stream().map(RecallResult::getId).collect(Collectors.toList());
    }

    @Test
    void deduplicationDropsViewedIdsFromEveryList() {
        RecallResultList resultList = new RecallResultList();
        // Every list gets ids 1 to 4, so after removing {1, 3, 9} each must hold exactly 2 then 4
        // in the original order; 9 matches nothing and must cause no error.
        LISTS.forEach(list -> list.apply(resultList).addAll(Lists.newArrayList(result("1"), result("2"), result("3"), result("4"))));
        RecallResultList untouched = new RecallResultList();
        // A second instance whose ids are all outside the set checks that non-matching entries
        // survive in order.
        untouched.getNewPostVideo().addAll(Lists.newArrayList(result("5"), result("6")));

        resultList.deduplication(Sets.newHashSet("1", "3", "9"));
        untouched.deduplication(Sets.newHashSet("1", "3", "9"));

        LISTS.forEach(list -> assertThat(ids(list.apply(resultList))).containsExactly("2", "4"));
        assertThat(ids(untouched.getNewPostVideo())).containsExactly("5", "6");
    }

    @Test
    void isEmptyOnlyWhenAllNineListsAreEmpty() {
        assertThat(new RecallResultList().isEmpty()).isTrue();
        // Each pass puts one entry in just one list of a fresh instance, so a list left out of
        // isEmpty's check fails here.
        LISTS.forEach(list -> {
            RecallResultList resultList = new RecallResultList();
            list.apply(resultList).add(result("1"));
            assertThat(resultList.isEmpty()).isFalse();
        });
    }
}
