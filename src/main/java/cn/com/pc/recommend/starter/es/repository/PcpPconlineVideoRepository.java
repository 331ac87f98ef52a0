/*
 * Builds, without running, an Elasticsearch SearchRequest on the video index from a DmpInParam. It
 * applies the same paging, sorting, exclusion, weight and audit clauses as the article repository.
 * Recall id 5 returns function-scored videos within a published-time range, and recall id 6 keeps
 * only videos published after a one-day cutoff. Any other recall id leaves the source without a
 * query.
 */
package cn.com.pc.recommend.starter.es.repository;

import cn.com.pc.recommend.starter.es.common.RecallCommonParam;
import cn.com.pc.recommend.starter.es.common.TagDayRangeCons;
import cn.com.pc.recommend.starter.es.pojo.DmpInParam;
import cn.com.pc.recommend.starter.es.util.CommonEsRepositoryUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.stereotype.Repository;

/**
 * @Description pcp_pconline_video
 */
@Repository
public class PcpPconlineVideoRepository {
    /**
     * dmpInParam must provide non-null sort fields and excluded ids, because both are read
     * directly.
     */
    public SearchRequest getSearchRequest(DmpInParam dmpInParam) {
        SearchRequest searchRequest = new SearchRequest(RecallCommonParam.VIDEO_INDEXNAME);

        SearchSourceBuilder source = searchRequest.source();
        source.from(dmpInParam.getFrom());
        source.size(dmpInParam.getSize());
        source.trackTotalHits(true);
        dmpInParam.getSortFields().forEach(sortField -> {
            source.sort(sortField.getField(), sortField.getSortOrder());
        });
        source.trackScores(true);
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        // 排除指定的内容
        if (!dmpInParam.getExcludeContentIds().isEmpty()) {
            boolQueryBuilder.mustNot(QueryBuilders.termsQuery(RecallCommonParam.EXCLUDE_ID, dmpInParam.getExcludeContentIds()));
        }

        // Applied before the switch, so both video cases inherit the weight and audit
        // restrictions.
        boolQueryBuilder.mustNot(QueryBuilders.termsQuery(RecallCommonParam.WEIGHT, RecallCommonParam.MUST_NOT_WEIGHT));
        boolQueryBuilder.must(QueryBuilders.termsQuery(RecallCommonParam.AUDIT_STATUS, RecallCommonParam.MUST_AUDIT_STATUS));
        // Only ids 5 and 6 are handled here, while the article repository handles 1 to 4.
        switch (dmpInParam.getRecallId()){
            case 5:{
                // 热门视频
                source.size(dmpInParam.getSize() * 2);
                CommonEsRepositoryUtils.metadataPublishatRangequery(boolQueryBuilder , false);
                // Resets the target to the same index already passed to the constructor, so the
                // searched index stays the same.
                searchRequest.indices(RecallCommonParam.VIDEO_INDEXNAME);
                // The function score wraps the full bool query, so only documents passing the
                // shared clauses and the time range get scored.
                FunctionScoreQueryBuilder functionScoreQueryBuilder = CommonEsRepositoryUtils.getFunctionScoreQueryBuilderType2(boolQueryBuilder);
                source.query(functionScoreQueryBuilder);
                break;
            }
            case 6:{
                // pconline新视频：最近一天

                source.size(dmpInParam.getSize() * 2);
                // Sets the same index as the constructor, so the search target is unchanged.
                searchRequest.indices(RecallCommonParam.VIDEO_INDEXNAME);
                // 设置视频发布时间只取最近一天的数据
                RangeQueryBuilder videoPublishAt = QueryBuilders.rangeQuery(TagDayRangeCons.METADATA_PUBLISHDATE)
                        .timeZone(TagDayRangeCons.SHANGHAI_ZONE_ID)
                        .gt(TagDayRangeCons.DAY_1)
                        .format(TagDayRangeCons.DATE_FPRMAT);
                // As a filter, the date cutoff limits matches without affecting relevance scores.
                boolQueryBuilder.filter(videoPublishAt);
                source.query(boolQueryBuilder);
                break;
            }
        }
        return searchRequest;
    }
}
