/*
 * Integration tests that start a one-node Elasticsearch in the JVM, create the article and video
 * indexes from a classpath mapping with handcrafted documents, and point Spring Boot's REST client
 * at that node before the context is built. Each test calls multiSearchRecallForDmp through the
 * autowired bean and checks which ids land in each list, along with their recall id and content
 * type. The indexes are shared by all tests, so a test that changes them must restore them before
 * it ends. The last test instead builds its own small context aimed at a closed port.
 */
package cn.com.pc.recommend.starter.es.service;

import cn.com.pc.recommend.example.RecallExampleApplication;
import cn.com.pc.recommend.starter.es.common.ContentType;
import cn.com.pc.recommend.starter.es.common.RecallCommonParam;
import cn.com.pc.recommend.starter.es.common.RecallIdEnum;
import cn.com.pc.recommend.starter.es.common.TagDayRangeCons;
import cn.com.pc.recommend.starter.es.config.RecallAutoConfiguration;
import cn.com.pc.recommend.starter.es.pojo.DmpInParam;
import cn.com.pc.recommend.starter.es.pojo.InterestScoreTag;
import cn.com.pc.recommend.starter.es.pojo.RecallResult;
import cn.com.pc.recommend.starter.es.pojo.RecallResultList;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.codelibs.elasticsearch.runner.net.EcrCurl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.elasticsearch.ElasticsearchRestClientAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.StreamUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The recall job through the starter as a host application gets it, against a real Elasticsearch
 * node started in-process. Dates are Asia/Shanghai wall times: old documents lie whole days before
 * now, today's at noon, away from the day boundaries of the range queries.
 */
@SpringBootTest(classes = RecallExampleApplication.class)
class MultiSearchRecallServiceTest {

    /**
     * Formats instants with the starter's own date pattern in the Shanghai zone, so the
     * publishDate strings built by daysAgo share the form and zone the starter uses.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern(RecallCommonParam.DATE_FPRMAT)
            .withZone(ZoneId.of(TagDayRangeCons.SHANGHAI_ZONE_ID));
    /**
     * Noon on the current Shanghai date, keeping today's documents hours away from either day
     * boundary.
     */
    private static final String TODAY = LocalDate.now(ZoneId.of(TagDayRangeCons.SHANGHAI_ZONE_ID)) + " 12:00:00";

    /**
     * Static so the static lifecycle methods and the property source can reach it; one node serves
     * every test in the class.
     */
    private static ElasticsearchClusterRunner runner;

    @Autowired
    private MultiSearchRecallService multiSearchRecallService;

    @BeforeAll
    static void startNode() throws IOException {
        runner = new ElasticsearchClusterRunner();
        // Single-node discovery in a fresh temporary directory; ensureYellow then waits until the
        // node can serve before any index is created.
        runner.onBuild((number, settings) -> settings.put("discovery.type", "single-node"))
                .build(ElasticsearchClusterRunner.newConfigs().numOfNode(1)
                        .basePath(Files.createTempDirectory("es").toString()));
        runner.ensureYellow();
        createArticleIndex();
        createVideoIndex();
    }

    @AfterAll
    static void stopNode() throws IOException {
        // close stops the node, and clean then deletes its data directory.
        runner.close();
        runner.clean();
    }

    @DynamicPropertySource
    static void elasticsearchUris(DynamicPropertyRegistry registry) {
        // The lambda defers reading the port until the property is resolved, which must happen
        // after startNode has set runner; http.port is the port the node actually bound.
        registry.add("spring.elasticsearch.rest.uris", () -> "http://localhost:" + runner.node().settings().get("http.port"));
    }

    private static void createArticleIndex() throws IOException {
        // Of the ten articles, a7 is a draft, a8 has negative weight, a10 has zero weight, a9 is
        // excluded by the request and a6 carries only tag 555; none of a4 or a7 to a10 is expected
        // in any list.
        createIndex(RecallCommonParam.ARTICLE_INDEXNAME,
                doc("a1", "Publish", 5, daysAgo(2), 999, 100001),
                doc("a2", "Publish", 15, daysAgo(3), 99, 100002),
                doc("a3", "Publish", 5, daysAgo(10), 9999, 100001, 103),
                // 101 is kept 3 days (hot) and 2 days (interest)
                doc("a4", "Publish", 5, daysAgo(6), 100, 100001, 101),
                // 104 is kept 14 days for interest recall only
                doc("a5", "Publish", 5, daysAgo(20), 0, 100002, 104),
                doc("a6", "Publish", 5, TODAY, 10, 555),
                doc("a7", "Draft", 5, TODAY, 10, 100001),
                doc("a8", "Publish", -1, TODAY, 10, 100001),
                doc("a9", "Publish", 5, TODAY, 10, 100001),
                doc("a10", "Publish", 0, TODAY, 10, 100001));
    }

    private static void createVideoIndex() throws IOException {
        // v2 is six days old with only tag 101, and v4 has weight 0; neither is expected in either
        // video list.
        createIndex(RecallCommonParam.VIDEO_INDEXNAME,
                doc("v1", "Publish", 5, daysAgo(2), 499, 100001),
                doc("v2", "Publish", 5, daysAgo(6), 99999, 101),
                doc("v3", "Publish", 15, TODAY, 10, 100002),
                doc("v4", "Publish", 0, TODAY, 10, 100002));
    }

    private static void createIndex(String index, String... docs) throws IOException {
        // The index is created with this mapping before any insert, so the documents are not given
        // a mapping inferred from their first use.
        String mapping = StreamUtils.copyToString(new ClassPathResource("pcp_pconline_mapping.json").getInputStream(), StandardCharsets.UTF_8);
        EcrCurl.put(runner.node(), "/" + index).header("Content-Type", "application/json").body(mapping).execute().close();
        for (int i = 0; i < docs.length; i++) {
            // Elasticsearch ids are the positions in docs, not the id field inside the JSON.
            runner.insert(index, String.valueOf(i), docs[i]);
        }
        // Refresh makes every inserted document searchable before a test queries.
        runner.refresh();
    }

    private static String daysAgo(int days) {
        // Subtracts whole 24-hour days from now while keeping the time of day, so daysAgo(2) is
        // exactly 48 hours old at setup.
        return FORMAT.format(Instant.now().minus(days, ChronoUnit.DAYS));
    }

    /**
     * Arrays.toString prints the tag ids as, for example, [100001, 103], which is also a valid
     * JSON array; no value is escaped, so ids and statuses must not contain quotes.
     */
    private static String doc(String id, String auditStatus, int weight, String publishDate, long pvTotal, Integer... tagIds) {
        return String.format("{\"id\":\"%s\",\"auditStatus\":\"%s\",\"weight\":%d,\"tagIds\":%s,"
                        + "\"metaData\":{\"publishDate\":\"%s\"},\"statData\":{\"pvTotal\":%d},\"title\":\"t\"}",
                id, auditStatus, weight, Arrays.toString(tagIds), publishDate, pvTotal);
    }

    /**
     * The request every test starts from: size 10, a9 excluded, tags 100001 and 555 as real-time
     * interests and 100002 as long-term.
     */
    private static DmpInParam dmpInParam() {
        DmpInParam dmpInParam = new DmpInParam();
        dmpInParam.setSize(10);
        dmpInParam.setExcludeContentIds(Sets.newHashSet("a9"));
        dmpInParam.setRealTimeInterestScoreTags(Sets.newHashSet(tag(100001), tag(555)));
        dmpInParam.setLongTimeInterestScoreTags(Sets.newHashSet(tag(100002)));
        return dmpInParam;
    }

    private static InterestScoreTag tag(int tagId) {
        InterestScoreTag tag = new InterestScoreTag();
        tag.setTagId(tagId);
        tag.setAlpha(0.5);
        return tag;
    }

    private static List<String> ids(List<RecallResult> results, RecallIdEnum recallId, ContentType contentType) {
        // Requires every result to carry the list's recall id and the content type's name before
        // reducing the list to ids for comparison.
        assertThat(results).allMatch(r -> r.getRecallId() == recallId.getId() && contentType.getName().equals(r.getContentType()));
        return results.stream().map(RecallResult::getId).collect(Collectors.toList());
    }

    @Test
    void recallsEachListFromItsQuery() {
        RecallResultList result = multiSearchRecallService.multiSearchRecallForDmp(dmpInParam());

        // hot: weight and page views decayed by age give a3 > a1 > a2 > a5, today's a6 scores 0
        assertThat(ids(result.getHotArticle(), RecallIdEnum.hotArticle, ContentType.Article))
                .containsExactly("a3", "a1", "a2", "a5", "a6");
        // This is the only list whose order is not asserted.
        assertThat(ids(result.getRealTimeArticle(), RecallIdEnum.realTimeArticle, ContentType.Article))
                .containsExactlyInAnyOrder("a1", "a3");
        // a5 also carries tag 100002 but is not expected, so the long-term query must leave it
        // out.
        assertThat(ids(result.getLongTermArticle(), RecallIdEnum.longTermArticle, ContentType.Article))
                .containsExactly("a2");
        // a6 is the only today document expected; a7 to a10 cover the draft, negative-weight,
        // excluded and zero-weight cases.
        assertThat(ids(result.getNewPostArticle(), RecallIdEnum.newPostArticle, ContentType.Article))
                .containsExactly("a6");
        assertThat(ids(result.getInterrestHotVideo(), RecallIdEnum.interrestHotVideo, ContentType.Video))
                .containsExactly("v1", "v3");
        assertThat(ids(result.getNewPostVideo(), RecallIdEnum.newPostVideo, ContentType.Video))
                .containsExactly("v3");
        // Beyond order, the first hot score must be strictly higher than the second, so a tie
        // between a3 and a1 fails.
        assertThat(result.getHotArticle().get(0).getScore()).isGreaterThan(result.getHotArticle().get(1).getScore());
    }

    @Test
    void coldStartUserGetsOnlyColdStartWeightInInterestLists() {
        DmpInParam dmpInParam = dmpInParam();
        // Empty interest sets model a user with no tags; the hot list must still return all five
        // ids from the full request.
        dmpInParam.setRealTimeInterestScoreTags(Sets.newHashSet());
        dmpInParam.setLongTimeInterestScoreTags(Sets.newHashSet());
        RecallResultList result = multiSearchRecallService.multiSearchRecallForDmp(dmpInParam);

        // no document carries the cold-start weight -9999
        assertThat(result.getRealTimeArticle()).isEmpty();
        assertThat(result.getLongTermArticle()).isEmpty();
        assertThat(result.getHotArticle()).hasSize(5);
    }

    @Test
    void missingIndexLeavesOnlyItsListsEmpty() throws IOException {
        // Deleting the shared video index makes the video queries hit a missing index while the
        // article lists still fill; the finally block rebuilds it so later tests, in any order,
        // see the same data.
        runner.deleteIndex(RecallCommonParam.VIDEO_INDEXNAME);
        try {
            RecallResultList result = multiSearchRecallService.multiSearchRecallForDmp(dmpInParam());
            assertThat(result.getInterrestHotVideo()).isEmpty();
            assertThat(result.getNewPostVideo()).isEmpty();
            assertThat(result.getHotArticle()).hasSize(5);
            assertThat(result.getNewPostArticle()).hasSize(1);
        } finally {
            createVideoIndex();
        }
    }

    @Test
    void unreachableNodeGivesEmptyResult() throws IOException {
        int closedPort;
        // Binds an ephemeral port and releases it at once, giving a port that very likely has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A separate minimal context with only the REST client auto-configuration and the starter,
        // aimed at that port; the call must return an all-empty result rather than throw.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ElasticsearchRestClientAutoConfiguration.class, RecallAutoConfiguration.class))
                .withPropertyValues("spring.elasticsearch.rest.uris=http://localhost:" + closedPort)
                .run(context -> assertThat(context.getBean(MultiSearchRecallService.class)
                        .multiSearchRecallForDmp(dmpInParam()).isEmpty()).isTrue());
    }
}
