/*
 * Carries the parameters of one recall request: strategy id, paging offset and size, sort keys,
 * content ids to skip, and short- and long-term interest tags. Sorting defaults to score, then
 * publish date, then id, all descending, so equal scores fall back to the newest and then to the
 * highest id. The collections default to empty insertion-ordered sets; tags count as duplicates
 * only when all four fields of InterestScoreTag match.
 */
package cn.com.pc.recommend.starter.es.pojo;

import cn.com.pc.recommend.starter.es.common.RecallCommonParam;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;
import java.util.Set;

import org.elasticsearch.search.sort.SortOrder;

/**
 * etl传入参数
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class DmpInParam {
    /**
     * 召回id
     */
    private int recallId;

    /**
     * 分页from
     */
    private int from;

    /**
     * size
     */
    private int size;

    /**
     * 排序字段
     */
    private List<SortField> sortFields = Lists.newArrayList(
            new SortField(RecallCommonParam.SCORE, SortOrder.DESC),
            new SortField(RecallCommonParam.METADATA_PUBLISHDATE, SortOrder.DESC),
            new SortField(RecallCommonParam.EXCLUDE_ID, SortOrder.DESC));

    /**
     * 排除过滤的内容id
     */
    private Set<String> excludeContentIds = Sets.newLinkedHashSet();

    /**
     * 短期兴趣tag
     */
    private Set<InterestScoreTag> realTimeInterestScoreTags = Sets.newLinkedHashSet();

    /**
     * 长期兴趣tag
     */
    private Set<InterestScoreTag> longTimeInterestScoreTags = Sets.newLinkedHashSet();

    /**
     * One sort key made of a document field path and a direction; Lombok equality compares both
     * values.
     */
    @Data
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static class SortField {
        private String field;
        private SortOrder sortOrder;
    }

}
