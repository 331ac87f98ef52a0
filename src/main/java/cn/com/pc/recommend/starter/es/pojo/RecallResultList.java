/*
 * Groups recalled results into nine separate lists, each starting as an empty mutable ArrayList
 * from Guava's Lists.newArrayList, with Lombok generating accessors, equals/hashCode, toString and
 * both constructors. isEmpty returns true only when all nine lists are empty. deduplication
 * removes, in place, every result whose id is in the given set from each of the nine lists, so
 * callers typically filter first and then ask isEmpty.
 */
package cn.com.pc.recommend.starter.es.pojo;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The all-args constructor skips the static logger and takes the nine lists in field declaration
 * order: hotArticle, hotArticle2, realTimeArticle, realTimeArticle2, longTermArticle,
 * longTermArticle2, newPostArticle, interrestHotVideo, newPostVideo.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RecallResultList {

    private static final Logger log = LoggerFactory.getLogger(RecallResultList.class);

    /**
     * Each list field defaults to a non-null, removable list, so isEmpty and deduplication work
     * right after no-arg construction without null checks.
     */
    private List<RecallResult> hotArticle = Lists.newArrayList();

    private List<RecallResult> hotArticle2 = Lists.newArrayList();

    private List<RecallResult> realTimeArticle = Lists.newArrayList();

    private List<RecallResult> realTimeArticle2 = Lists.newArrayList();

    private List<RecallResult> longTermArticle = Lists.newArrayList();

    private List<RecallResult> longTermArticle2 = Lists.newArrayList();

    private List<RecallResult> newPostArticle = Lists.newArrayList();

    private List<RecallResult> interrestHotVideo = Lists.newArrayList();

    private List<RecallResult> newPostVideo = Lists.newArrayList();

    /**
     * Checks all nine lists, including the three "2" variants; a single remaining result in any
     * list makes this false.
     */
    public boolean isEmpty() {
        return hotArticle.isEmpty() && realTimeArticle.isEmpty() && longTermArticle.isEmpty()
                && newPostArticle.isEmpty() && interrestHotVideo.isEmpty() && newPostVideo.isEmpty()
                && hotArticle2.isEmpty() && realTimeArticle2.isEmpty() && longTermArticle2.isEmpty();
    }

    /**
     * 数据去重
     */
    public void deduplication(Set<String> excludeUserViewHistory) {
        // Removal goes through the iterator rather than the list, which avoids a
        // ConcurrentModificationException while walking it. For example, hotArticle ids [a, b, c]
        // with excludeUserViewHistory {b} leave [a, c].
        Iterator<RecallResult> iterator = hotArticle.iterator();
        while (iterator.hasNext()) {
            RecallResult next = iterator.next();
            if (excludeUserViewHistory.contains(next.getId())) {
                iterator.remove();
            }
        }
        // Each list is filtered independently with the same id test, so the order of these passes
        // does not change the outcome.
        iterator = realTimeArticle.iterator();
        while (iterator.hasNext()) {
            RecallResult next = iterator.next();
            if (excludeUserViewHistory.contains(next.getId())) {
                iterator.remove();
            }
        }
        iterator = longTermArticle.iterator();
        while (iterator.hasNext()) {
            RecallResult next = iterator.next();
            if (excludeUserViewHistory.contains(next.getId())) {
                iterator.remove();
            }
        }
        iterator = newPostArticle.iterator();
        while (iterator.hasNext()) {
            RecallResult next = iterator.next();
            if (excludeUserViewHistory.contains(next.getId())) {
                iterator.remove();
            }
        }
        iterator = interrestHotVideo.iterator();
        while (iterator.hasNext()) {
            RecallResult next = iterator.next();
            if (excludeUserViewHistory.contains(next.getId())) {
                iterator.remove();
            }
        }
        iterator = newPostVideo.iterator();
        while (iterator.hasNext()) {
            RecallResult next = iterator.next();
            if (excludeUserViewHistory.contains(next.getId())) {
                iterator.remove();
            }
        }

        // The three "2" lists are filtered too, so a later isEmpty reflects the filtered state of
        // all nine lists.
        iterator = hotArticle2.iterator();
        while (iterator.hasNext()) {
            RecallResult next = iterator.next();
            if (excludeUserViewHistory.contains(next.getId())) {
                iterator.remove();
            }
        }
        iterator = realTimeArticle2.iterator();
        while (iterator.hasNext()) {
            RecallResult next = iterator.next();
            if (excludeUserViewHistory.contains(next.getId())) {
                iterator.remove();
            }
        }
        iterator = longTermArticle2.iterator();
        while (iterator.hasNext()) {
            RecallResult next = iterator.next();
            if (excludeUserViewHistory.contains(next.getId())) {
                iterator.remove();
            }
        }
    }

}
