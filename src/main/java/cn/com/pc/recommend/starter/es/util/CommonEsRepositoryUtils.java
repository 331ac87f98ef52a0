/*
 * Shared helpers that build or edit Elasticsearch query builders for recall searches. Two methods
 * wrap a caller's bool query in a function-score query whose functions alone decide the score. One
 * sums per-tag interest weights, and the other multiplies a weight factor by view counts decayed
 * over publish age. The others edit a caller's BoolQueryBuilder or tag set in place: they exclude
 * documents too old for their tags or dated in the future, filter a tag id set, and add one should
 * clause per tag. No state is kept between calls.
 */
package cn.com.pc.recommend.starter.es.util;

import cn.com.pc.recommend.starter.es.common.RecallCommonParam;
import cn.com.pc.recommend.starter.es.common.TagDayRangeCons;
import cn.com.pc.recommend.starter.es.pojo.InterestScoreTag;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.FunctionScoreQuery;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScriptScoreFunctionBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

/**
 * ES 查询条件构建的公共方法
 */
public class CommonEsRepositoryUtils {

    /**
     * Only static methods are offered; the private constructor stops instantiation.
     */
    private CommonEsRepositoryUtils(){}

    static FunctionScoreQueryBuilder getFunctionScoreQueryBuilderType1(BoolQueryBuilder boolQueryBuilder, Set<InterestScoreTag> interestScoreTagSet){

        // Collects the tag ids for the filter and a map from each tag id, as a string, to its
        // alpha weight; string keys match how the script looks tags up with String.valueOf. If two
        // tags in the set share an id, the list holds it twice and the map keeps whichever alpha
        // was put last.
        List<Integer> tagIds = new ArrayList<>();
        Map<String, Double> tagId2WeightMap = new HashMap<>();
        interestScoreTagSet.forEach(interestScoreTag -> {
            tagIds.add(interestScoreTag.getTagId());
            tagId2WeightMap.put(interestScoreTag.getTagId()+"",interestScoreTag.getAlpha());
        });

        BoolQueryBuilder boolQueryBuilder1 = QueryBuilders.boolQuery();
        // With an empty set no terms filter is added, so the function's filter has no clauses.
        if (!tagIds.isEmpty()){
            boolQueryBuilder1.filter(QueryBuilders.termsQuery(RecallCommonParam.TAG_IDS, tagIds));
        }

        // For each document the script adds up the weights of the _source tagIds found in the map,
        // and tags not in the map add nothing. For example, tagIds [100001, 100002, 7] with map
        // {100001: 0.5, 100002: 0.3} score 0.8.
        String script1 = "double total = 0;List tags=params['_source']['tagIds'];for(int i=0;i<tags.length;i++){if(params.tagId2WeightMap.containsKey(String.valueOf(tags[i]))){total += params.tagId2WeightMap.get(String.valueOf(tags[i]));}} return total;";
        script1 = String.format(script1,RecallCommonParam.W);
        Map<String, Object> scriptParam1 = new HashMap<>();
        scriptParam1.put("tagId2WeightMap", tagId2WeightMap);
        Script scrip = new Script(ScriptType.INLINE, "painless", script1, scriptParam1);
        ScriptScoreFunctionBuilder scriptScoreFunctionBuilder1 = new ScriptScoreFunctionBuilder(scrip);

        FunctionScoreQueryBuilder.FilterFunctionBuilder filterFunctionBuilder1 = new FunctionScoreQueryBuilder.FilterFunctionBuilder(boolQueryBuilder1,scriptScoreFunctionBuilder1);
        FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctionBuilders = {filterFunctionBuilder1};

        FunctionScoreQueryBuilder functionScoreQueryBuilder = QueryBuilders.functionScoreQuery(boolQueryBuilder, filterFunctionBuilders);
        // MULTIPLY with REPLACE makes the final score the product of the matching functions'
        // results and discards the wrapped query's own score. With the single function here, that
        // is just the summed weight.
        functionScoreQueryBuilder.scoreMode(FunctionScoreQuery.ScoreMode.MULTIPLY);
        functionScoreQueryBuilder.boostMode(CombineFunction.REPLACE);

        return functionScoreQueryBuilder;
    }

    public static FunctionScoreQueryBuilder getFunctionScoreQueryBuilderType2(BoolQueryBuilder boolQueryBuilder){
        // Applied to every hit, because its FilterFunctionBuilder has no filter. A document whose
        // weight equals WEIGHT_DEFAULT gets exactly 1, and W scales how far a weight above or
        // below it moves that factor.
        String script1 = "return 1+%s*(doc['weight'].value-%s);";
        Map<String, Object> scriptParam1 = Maps.newHashMap();
        script1 = String.format(script1,RecallCommonParam.W,RecallCommonParam.WEIGHT_DEFAULT);
        Script scrip = new Script(ScriptType.INLINE, "painless", script1, scriptParam1);
        ScriptScoreFunctionBuilder scriptScoreFunctionBuilder1 = new ScriptScoreFunctionBuilder(scrip);
        FunctionScoreQueryBuilder.FilterFunctionBuilder filterFunctionBuilder1 = new FunctionScoreQueryBuilder.FilterFunctionBuilder(scriptScoreFunctionBuilder1);

        // 按发布天数衰减总浏览量
        BoolQueryBuilder boolQueryBuilder2 = QueryBuilders.boolQuery();
        // Only documents having both publishDate and pvTotal get the decay function; the others
        // are scored by the weight factor alone.
        boolQueryBuilder2.filter(QueryBuilders.existsQuery(RecallCommonParam.METADATA_PUBLISHDATE));
        boolQueryBuilder2.filter(QueryBuilders.existsQuery(RecallCommonParam.STATDATA_PVTOTAL));
        // Days since publishing are (now - publishAt + 28800) / 86400 in whole seconds, so the
        // count is floored. For example, 30 hours after publishing gives (108000 + 28800) / 86400
        // = 1, and the score is views + 1 divided by 1^G. At 10 hours the count is 0 and the
        // script returns 0, which zeroes the whole product. The +1 keeps documents with zero views
        // from scoring zero.
        String script2 = "long currentTime=params.param1;long offset=params.param2;long pvTotal=doc['statData.pvTotal'].value+1;long publishAt=doc['metaData.publishDate'].value.toInstant().getEpochSecond();long var0=(currentTime-publishAt+offset)/86400;if(var0>0){return pvTotal/Math.pow(var0,%s);}else{return 0;}";
        script2 = String.format(script2,RecallCommonParam.G);
        Map<String, Object> scriptParam2 = new HashMap<>();
        // The current time is captured when the builder is created, not when Elasticsearch runs
        // the query, so a builder reused later ages documents against that earlier time.
        scriptParam2.put("param1",new Date().toInstant().getEpochSecond());
        scriptParam2.put("param2",28800);
        Script scrip2 = new Script(ScriptType.INLINE, "painless", script2, scriptParam2);
        ScriptScoreFunctionBuilder scriptScoreFunctionBuilder2 = new ScriptScoreFunctionBuilder(scrip2);
        FunctionScoreQueryBuilder.FilterFunctionBuilder filterFunctionBuilder2 = new FunctionScoreQueryBuilder.FilterFunctionBuilder(boolQueryBuilder2,scriptScoreFunctionBuilder2);
        FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctionBuilders = {filterFunctionBuilder1,filterFunctionBuilder2};

        FunctionScoreQueryBuilder functionScoreQueryBuilder = QueryBuilders.functionScoreQuery(boolQueryBuilder, filterFunctionBuilders);
        // For documents with both fields, the score becomes the weight factor times the decayed
        // views, replacing the query score.
        functionScoreQueryBuilder.scoreMode(FunctionScoreQuery.ScoreMode.MULTIPLY);
        functionScoreQueryBuilder.boostMode(CombineFunction.REPLACE);

        return functionScoreQueryBuilder;
    }

    /**
     * Adds exclusions to the caller's bool query. For each configured day range, a document is
     * dropped when it carries one of that range's tags and was published before the range's date,
     * so each tag group gets its own maximum age. The priority flag chooses the Priority or the
     * Secondary list.
     */
    public static void metadataPublishatRangequery(BoolQueryBuilder boolQueryBuilder, boolean priority){
        if (priority){
            TagDayRangeCons.Priority.dayRangeList.forEach(dayRange -> {
                TermsQueryBuilder termsQueryBuilder = QueryBuilders.termsQuery(TagDayRangeCons.TAG_IDS, dayRange.getTagIds());
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(TagDayRangeCons.METADATA_PUBLISHDATE).timeZone(TagDayRangeCons.SHANGHAI_ZONE_ID).lt(dayRange.getDayRange()).format(TagDayRangeCons.DATE_FPRMAT);
                BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
                // Both conditions go into one filter-only bool, so must_not removes only documents
                // meeting both conditions, not documents meeting either one.
                queryBuilder.filter().addAll(Lists.newArrayList(termsQueryBuilder,rangeQueryBuilder));
                boolQueryBuilder.mustNot(queryBuilder);
            });
        }else {
            TagDayRangeCons.Secondary.dayRangeList.forEach(dayRange -> {
                TermsQueryBuilder termsQueryBuilder = QueryBuilders.termsQuery(TagDayRangeCons.TAG_IDS, dayRange.getTagIds());
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(TagDayRangeCons.METADATA_PUBLISHDATE).timeZone(TagDayRangeCons.SHANGHAI_ZONE_ID).lt(dayRange.getDayRange()).format(TagDayRangeCons.DATE_FPRMAT);
                BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
                queryBuilder.filter().addAll(Lists.newArrayList(termsQueryBuilder,rangeQueryBuilder));
                boolQueryBuilder.mustNot(queryBuilder);
            });
        }
        // Whatever the value of priority, documents with a publish date later than NOW are
        // excluded as well.
        boolQueryBuilder.mustNot(QueryBuilders.rangeQuery(TagDayRangeCons.METADATA_PUBLISHDATE).timeZone(TagDayRangeCons.SHANGHAI_ZONE_ID).gt(TagDayRangeCons.NOW).format(TagDayRangeCons.DATE_FPRMAT));
    }

    // 只保留不小于 100000 的标签 id
    public static void processInterestTagIds(Set<Integer> tagIds){
        // The set is changed in place, so it must be modifiable; for example, {99999, 100000,
        // 123456} becomes {100000, 123456}.
        tagIds.removeIf(next -> next < 100000);
    }

    /**
     * Adds clauses to the caller's bool query; an empty set leaves the query untouched.
     */
    public static void participateInScoreTagIds(BoolQueryBuilder boolQueryBuilder,Set<Integer> tagIds){
        if (tagIds.isEmpty()){
            return;
        }
        for (Integer tagId : tagIds) {
            // Each id gets its own single-tag should clause rather than one terms query over all
            // ids. A document matching several tags therefore matches several clauses, which
            // raises its query score.
            boolQueryBuilder.should(QueryBuilders.termsQuery(RecallCommonParam.TAG_IDS, Lists.newArrayList(tagId)));
        }
    }
}
