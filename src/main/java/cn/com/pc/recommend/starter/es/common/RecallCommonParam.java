/*
 * Shared constants for recall queries: index names, document field paths used in filtering and
 * sorting, filter value sets, a date pattern, fixed test dates and thread pool sizes. As interface
 * fields they are implicitly public, static and final, though the array contents can still be
 * changed.
 */
package cn.com.pc.recommend.starter.es.common;

public interface RecallCommonParam {

    String ARTICLE_INDEXNAME = "pcp_pconline_article";
    String VIDEO_INDEXNAME = "pcp_pconline_video";
    /**
     * 权重系数G
     */
    String G = "0.9";
    /**
     * 权重系数W
     */
    String W = "0.1";
    int WEIGHT_DEFAULT =5;
    int LIMITEXCLUEDEIDSNUM = 5000;
    String SCORE = "_score";
    String TAG_IDS = "tagIds";
    String EXCLUDE_ID = "id";
    String EXCLUDE_AUTHORID = "author.passportId";
    String WEIGHT = "weight";
    String AUDIT_STATUS = "auditStatus";
    String METADATA_PUBLISHDATE = "metaData.publishDate";
    String STATDATA_PVTOTAL = "statData.pvTotal";
    String CREATEDAT = "createdAt";


    String[] MUST_NOT_WEIGHT  = {"-1","0"};
    String[] MUST_NOT_EXIT_WEIGHT  = {"-9999"};
    String[] MUST_AUDIT_STATUS  = {"Publish"};
    /**
     * Same pattern as TagDayRangeCons.DATE_FPRMAT; the two test dates below follow it and lie
     * exactly one day apart.
     */
    String DATE_FPRMAT = "yyyy-MM-dd HH:mm:ss";
    String DAY_NOW_TEST = "2020-11-21 10:00:00";
    String DAY1_TEST = "2020-11-20 10:00:00";
    int CORE_POOL_SIZE = 60;
    int MAX_POOL_SIZE = 200;
    int QUEUE_CAPACITY = 2000;
    int KEEP_ALIVE_SECONDS = 60;

    /**
     * Four index names, one each for posts, articles, videos and questions.
     */
    String[]  HAPPY_MOM_INDEXS  = {"pcp_pcbaby_post","pcp_pcbaby_article","pcp_pcbaby_video","pcp_pcbaby_question"};

}
