/*
 * Builds, but does not run, an Elasticsearch SearchRequest on the article index from a DmpInParam.
 * Paging and sort order come straight from the parameter. Shared clauses drop excluded ids and a
 * set of weight values and require an allowed audit status. The recall id then picks the query
 * shape: 1 scores a published-time-ranged query with a function score, 2 and 3 match the user's
 * real-time or long-term interest tag ids (or fall back to a weight filter when there are none),
 * and 4 keeps only articles published after a one-day cutoff. For any other recall id, no query is
 * attached to the source.
 */
package cn.com.pc.recommend.starter.es.repository;

import cn.com.pc.recommend.starter.es.common.RecallCommonParam;
import cn.com.pc.recommend.starter.es.common.TagDayRangeCons;
import cn.com.pc.recommend.starter.es.pojo.DmpInParam;
import cn.com.pc.recommend.starter.es.pojo.InterestScoreTag;
import cn.com.pc.recommend.starter.es.util.CommonEsRepositoryUtils;

import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.stereotype.Repository;

/**
 * @Description pcp_pconline_article
 */
@Repository
public class PcpPconlineArticleRepository {

    /**
     * The sort fields and excluded ids are read without null checks, so dmpInParam must supply
     * non-null collections for both; an empty collection for either is fine.
     */
    public SearchRequest getSearchRequest(DmpInParam dmpInParam) {
        SearchRequest searchRequest = new SearchRequest(RecallCommonParam.ARTICLE_INDEXNAME);
        // The builder returned here belongs to the request, so every setting below ends up in the
        // returned SearchRequest.
        SearchSourceBuilder source = searchRequest.source();
        // 设置排序，分页
        source.from(dmpInParam.getFrom());
        // This is only the default size; cases 1 to 4 each replace it with a multiple of the
        // requested size.
        source.size(dmpInParam.getSize());
        // Asks Elasticsearch for an exact total hit count rather than a capped one.
        source.trackTotalHits(true);
        dmpInParam.getSortFields().forEach(sortField -> {
            source.sort(sortField.getField(), sortField.getSortOrder());
        });
        // Keeps relevance scores computed even when explicit sort fields are given.
        source.trackScores(true);
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        // 排除指定的内容
        if (!dmpInParam.getExcludeContentIds().isEmpty()) {
            boolQueryBuilder.mustNot(QueryBuilders.termsQuery(RecallCommonParam.EXCLUDE_ID, dmpInParam.getExcludeContentIds()));
        }

        // These two clauses are added before the switch, so they apply to every recall id,
        // including the function-scored case 1.
        boolQueryBuilder.mustNot(QueryBuilders.termsQuery(RecallCommonParam.WEIGHT, RecallCommonParam.MUST_NOT_WEIGHT));
        boolQueryBuilder.must(QueryBuilders.termsQuery(RecallCommonParam.AUDIT_STATUS, RecallCommonParam.MUST_AUDIT_STATUS));
        switch (dmpInParam.getRecallId()){
            case 1:{
                // 热点文章
                CommonEsRepositoryUtils.metadataPublishatRangequery(boolQueryBuilder , false);
                // Fetches four times the requested size while keeping the same from offset, e.g.
                // size 10 gives 40 hits starting at from.
                source.size(dmpInParam.getSize() * 4);

                // The function score wraps the whole bool query, so the exclusion, weight and
                // audit clauses still restrict which documents are scored.
                FunctionScoreQueryBuilder functionScoreQueryBuilder = CommonEsRepositoryUtils.getFunctionScoreQueryBuilderType2(boolQueryBuilder);
                source.query(functionScoreQueryBuilder);
                break;
            }
            case 2:{
                // 实时兴趣文章
                CommonEsRepositoryUtils.metadataPublishatRangequery(boolQueryBuilder , true);
                source.size(dmpInParam.getSize() * 4);
                // Collecting into a set drops repeated tag ids, e.g. tags with ids 3, 3 and 7 give
                // {3, 7}.
                Set<Integer> realTimeTagIds = dmpInParam.getRealTimeInterestScoreTags().stream().map(InterestScoreTag::getTagId).collect(Collectors.toSet());
                if(!realTimeTagIds.isEmpty()){
                    // This helper runs on the set before the set is used in the terms query and in
                    // participateInScoreTagIds, so both see the same ids.
                    CommonEsRepositoryUtils.processInterestTagIds(realTimeTagIds);
                    boolQueryBuilder.must(QueryBuilders.termsQuery(RecallCommonParam.TAG_IDS, realTimeTagIds));
                    CommonEsRepositoryUtils.participateInScoreTagIds(boolQueryBuilder, realTimeTagIds);
                }else{
                    // 冷启动用户
                    boolQueryBuilder.must(QueryBuilders.termsQuery(RecallCommonParam.WEIGHT, RecallCommonParam.MUST_NOT_EXIT_WEIGHT));
                }
                source.query(boolQueryBuilder);
                break;
            }
            case 3:{
                // 长期兴趣文章
                CommonEsRepositoryUtils.metadataPublishatRangequery(boolQueryBuilder , true);
                source.size(dmpInParam.getSize() * 4);
                // Same flow as case 2, but driven by the long-term interest tags.
                Set<Integer> longTimeTagIds = dmpInParam.getLongTimeInterestScoreTags().stream().map(InterestScoreTag::getTagId).collect(Collectors.toSet());
                if(!longTimeTagIds.isEmpty()){
                    CommonEsRepositoryUtils.processInterestTagIds(longTimeTagIds);
                    boolQueryBuilder.must(QueryBuilders.termsQuery(RecallCommonParam.TAG_IDS, longTimeTagIds));
                    CommonEsRepositoryUtils.participateInScoreTagIds(boolQueryBuilder, longTimeTagIds);
                }else{
                    // 冷启动用户
                    boolQueryBuilder.must(QueryBuilders.termsQuery(RecallCommonParam.WEIGHT, RecallCommonParam.MUST_NOT_EXIT_WEIGHT));
                }
                source.query(boolQueryBuilder);
                break;
            }
            case 4:{
                // pconline新文：最近一天新文章
                source.size(dmpInParam.getSize() * 2);
                // The range is strictly after the DAY_1 value, read in the Shanghai time zone
                // using the given date format.
                RangeQueryBuilder articlePublishAt = QueryBuilders.rangeQuery(TagDayRangeCons.METADATA_PUBLISHDATE)
                        .timeZone(TagDayRangeCons.SHANGHAI_ZONE_ID)
                        .gt(TagDayRangeCons.DAY_1)
                        .format(TagDayRangeCons.DATE_FPRMAT);
                // Added as a filter clause, so the date range restricts matches without changing
                // scores.
                boolQueryBuilder.filter(articlePublishAt);
                source.query(boolQueryBuilder);
                break;
            }
        }

        return searchRequest;
    }


}
