/*
 * Pairs Elasticsearch date-math lower bounds with groups of tag ids in two tiers, Priority and
 * Secondary. Each DayRange limits documents carrying the listed tagIds to a window such as
 * "now-3d/d", which is three days back rounded down to the start of that day. Neither holder class
 * can be instantiated, but both lists are public, static and mutable.
 */
package cn.com.pc.recommend.starter.es.common;

import com.google.common.collect.Lists;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

public class TagDayRangeCons {

    public static final String TAG_IDS = "tagIds";
    public static final String METADATA_PUBLISHDATE = "metaData.publishDate";
    public static final String DATE_FPRMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Start of today and start of yesterday; where the day boundary falls depends on the time zone
     * the query uses.
     */
    public static final String NOW = "now/d";
    public static final String DAY_1 = "now-1d/d";
    public static final String SHANGHAI_ZONE_ID = "Asia/Shanghai";
    private TagDayRangeCons() {};


    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Priority {
        public static List<DayRange> dayRangeList = Lists.newArrayList(
                    new DayRange("now-2d/d", Lists.newArrayList("101")),
                    new DayRange("now-3d/d", Lists.newArrayList("102", "107")),
                    new DayRange("now-30d/d", Lists.newArrayList("103", "105", "106", "109")),
                    new DayRange("now-14d/d", Lists.newArrayList("104", "108")),
                    new DayRange("now-90d/d", Lists.newArrayList("108")
        ));
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Secondary {
        public static List<DayRange> dayRangeList = Lists.newArrayList(
                new DayRange("now-3d/d", Lists.newArrayList("101", "102")),
                new DayRange("now-14d/d", Lists.newArrayList("107")),
                new DayRange("now-90d/d", Lists.newArrayList("108", "109")
        ));
    }

    @AllArgsConstructor
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    @Data
    public static class DayRange {
        private String dayRange;// 天数范围
        private List<String> tagIds;// 要处理的tagId集
    }

}
