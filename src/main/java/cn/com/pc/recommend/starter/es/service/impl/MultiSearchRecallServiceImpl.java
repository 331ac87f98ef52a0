/*
 * Runs six recall searches against Elasticsearch in one multi-search round trip and turns the hits
 * into a RecallResultList. multiSearchRecallForDmp has getMultiSearchRequest build one request per
 * recall channel, four from the article repository and two from the video repository. It sends
 * them with msearch and hands the response to getSourceAsMapList. The two private methods share an
 * order contract: each request's position in the multi-search is the index the parser's switch
 * uses to pick the recall id, content type and result field. Reordering or inserting a request in
 * one place needs the same change in the other.
 */
package cn.com.pc.recommend.starter.es.service.impl;

import cn.com.pc.recommend.starter.es.common.ContentType;
import cn.com.pc.recommend.starter.es.common.RecallIdEnum;
import cn.com.pc.recommend.starter.es.pojo.DmpInParam;
import cn.com.pc.recommend.starter.es.pojo.RecallResult;
import cn.com.pc.recommend.starter.es.pojo.RecallResultList;
import cn.com.pc.recommend.starter.es.repository.PcpPconlineArticleRepository;
import cn.com.pc.recommend.starter.es.repository.PcpPconlineVideoRepository;
import cn.com.pc.recommend.starter.es.service.MultiSearchRecallService;
import cn.com.pc.recommend.starter.es.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose three collaborators below are field-injected, so the class works only once the
 * container has wired them.
 */
@Service
public class MultiSearchRecallServiceImpl implements MultiSearchRecallService {

    private static final Logger log = LoggerFactory.getLogger(MultiSearchRecallServiceImpl.class);

    /**
     * Builds the search requests for the four article recall channels.
     */
    @Autowired
    private PcpPconlineArticleRepository pcpPconlineArticleRepository;

    /**
     * Builds the search requests for the two video recall channels.
     */
    @Autowired
    private PcpPconlineVideoRepository pcpPconlineVideoRepository;

    /**
     * Sends the combined request built from the repositories' search requests.
     */
    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /**
     * 根据输入条件进行召回
     *
     * @param dmpInParam 输入条件
     * @return 召回列表
     */
    @Override
    public RecallResultList multiSearchRecallForDmp(DmpInParam dmpInParam) {
        // The request is assembled outside the try, so an exception thrown while building it is
        // not caught here and reaches the caller.
        MultiSearchRequest request = this.getMultiSearchRequest(dmpInParam);
        try {
            // One msearch call sends all six searches together, and Elasticsearch answers with one
            // item per request in the order the requests were added.
            MultiSearchResponse response = restHighLevelClient.msearch(request, RequestOptions.DEFAULT);
            return this.getSourceAsMapList(response);
        } catch (IOException e) {
            // Only the exception's toString is logged, not its stack trace.
            log.error(e.toString());
        }
        // On an IOException the caller gets a freshly constructed RecallResultList with none of
        // its channel setters called, rather than an exception.
        return new RecallResultList();
    }

    /**
     * 拼接召回条件
     *
     * @param dmpInParam 输入条件
     * @return 多条件查询
     */
    private MultiSearchRequest getMultiSearchRequest(DmpInParam dmpInParam) {
        // 多条件查询
        MultiSearchRequest request = new MultiSearchRequest();

        // The same dmpInParam object is reused for every channel, and its recallId is overwritten
        // before each builder call. The caller's object is therefore changed, and after this
        // method it holds the last id set, newPostVideo.
        dmpInParam.setRecallId(RecallIdEnum.hotArticle.getId());
        SearchRequest hotArticleSearchRequest = pcpPconlineArticleRepository.getSearchRequest(dmpInParam);
        // Request position 0; getSourceAsMapList maps index 0 back to hotArticle, and positions 1
        // to 3 follow in the same way.
        request.add(hotArticleSearchRequest);

        dmpInParam.setRecallId(RecallIdEnum.realTimeArticle.getId());
        SearchRequest realTimeArticleSearchRequest = pcpPconlineArticleRepository.getSearchRequest(dmpInParam);
        request.add(realTimeArticleSearchRequest);

        dmpInParam.setRecallId(RecallIdEnum.longTermArticle.getId());
        SearchRequest longTermArticleSearchRequest = pcpPconlineArticleRepository.getSearchRequest(dmpInParam);
        request.add(longTermArticleSearchRequest);

        dmpInParam.setRecallId(RecallIdEnum.newPostArticle.getId());
        SearchRequest newPostArticleSearchRequest = pcpPconlineArticleRepository.getSearchRequest(dmpInParam);
        request.add(newPostArticleSearchRequest);

        // Positions 4 and 5 are the video channels, built by the video repository; the parser
        // stamps their hits with the Video content type instead of Article.
        dmpInParam.setRecallId(RecallIdEnum.interrestHotVideo.getId());
        SearchRequest interrestHotVideoSearchRequest = pcpPconlineVideoRepository.getSearchRequest(dmpInParam);
        request.add(interrestHotVideoSearchRequest);

        dmpInParam.setRecallId(RecallIdEnum.newPostVideo.getId());
        SearchRequest newPostVideoSearchRequest = pcpPconlineVideoRepository.getSearchRequest(dmpInParam);
        request.add(newPostVideoSearchRequest);

        return request;
    }

    /**
     * 将多条件查询结果转为召回结果列表
     *
     * @param response 多条件查询返回结果
     * @return 召回结果列表
     */
    private RecallResultList getSourceAsMapList(MultiSearchResponse response) {
        // Fields for channels whose sub-search failed or came back as a null item are never set on
        // this result.
        RecallResultList result = new RecallResultList();
        // Index i walks the response items in request order, 0 to 5 matching hotArticle,
        // realTimeArticle, longTermArticle, newPostArticle, interrestHotVideo and newPostVideo.
        // The bound 6 is the number of requests added in getMultiSearchRequest.
        for (int i = 0; i < 6; ++i) {
            MultiSearchResponse.Item item = response.getResponses()[i];
            if (null != item) {
                SearchResponse searchResponse = item.getResponse();
                // A null response means that sub-search failed. Its failure is logged and the
                // remaining channels are still processed, because msearch reports failures per
                // item instead of failing the whole call.
                if (null == searchResponse) {
                    if (null != item.getFailure()) {
                        log.error(item.getFailure().toString());
                    }
                } else {
                    List<RecallResult> recommendResults = new ArrayList<>();
                    for (SearchHit hit : searchResponse.getHits()) {
                        // Each hit's _source JSON is mapped onto a RecallResult, then the hit's
                        // relevance score is copied in, since _source does not carry it.
                        RecallResult recallResult = JsonUtils.jsonToObj(hit.getSourceAsString(), RecallResult.class);
                        recallResult.setScore(hit.getScore());
                        recommendResults.add(recallResult);
                    }
                    // The index chooses the recall id and content type stamped on every hit and
                    // the result field that receives the list. For example, i = 4 marks each hit
                    // interrestHotVideo with the Video type and stores the list through
                    // setInterrestHotVideo.
                    switch (i) {
                        case 0:
                            recommendResults.forEach(recallResult -> {
                                recallResult.setRecallId(RecallIdEnum.hotArticle.getId());
                                recallResult.setContentType(ContentType.Article.getName());
                            });
                            result.setHotArticle(recommendResults);
                            break;
                        case 1:
                            recommendResults.forEach(recallResult -> {
                                recallResult.setRecallId(RecallIdEnum.realTimeArticle.getId());
                                recallResult.setContentType(ContentType.Article.getName());
                            });
                            result.setRealTimeArticle(recommendResults);
                            break;
                        case 2:
                            recommendResults.forEach(recallResult -> {
                                recallResult.setRecallId(RecallIdEnum.longTermArticle.getId());
                                recallResult.setContentType(ContentType.Article.getName());
                            });
                            result.setLongTermArticle(recommendResults);
                            break;
                        case 3:
                            recommendResults.forEach(recallResult -> {
                                recallResult.setRecallId(RecallIdEnum.newPostArticle.getId());
                                recallResult.setContentType(ContentType.Article.getName());
                            });
                            result.setNewPostArticle(recommendResults);
                            break;
                        case 4:
                            recommendResults.forEach(recallResult -> {
                                recallResult.setRecallId(RecallIdEnum.interrestHotVideo.getId());
                                recallResult.setContentType(ContentType.Video.getName());
                            });
                            result.setInterrestHotVideo(recommendResults);
                            break;
                        case 5:
                            recommendResults.forEach(recallResult -> {
                                recallResult.setRecallId(RecallIdEnum.newPostVideo.getId());
                                recallResult.setContentType(ContentType.Video.getName());
                            });
                            result.setNewPostVideo(recommendResults);
                            break;
                        // Not reached while the loop bound stays 6.
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

}
