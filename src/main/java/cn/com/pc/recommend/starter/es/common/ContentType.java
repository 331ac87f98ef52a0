/*
 * Maps lower-case content type codes such as "article" or "short_message" to enum constants, each
 * also carrying a Chinese display name. Both static lookups scan values() in declaration order, so
 * the first matching constant wins.
 */
package cn.com.pc.recommend.starter.es.common;

public enum ContentType {
    /**
     * 文章
     */
    Article("article", "文章"),
    /**
     * 视频
     */
    Video("video", "视频"),
    /**
     * 广告
     */
    AD("ad", "广告"),
    /**
     * 产品
     */
    Product("product", "产品"),
    /**
     * 问答
     */
    Question("question", "问答"),
    /**
     * 帖子
     */
    Post("post", "帖子"),
    Audio("audio", "音频"),
    Course("course", "课程"),
    ShortMessage("short_message", "短消息"),
    Other("other", "其它");
    private final String name;
    private final String fullname;


    ContentType(String name, String fullname) {
        this.name = name;
        this.fullname = fullname;
    }


    /**
     * Exact, case-sensitive match on the code. Returns null when nothing matches, and a null
     * argument also gives null because equals(null) is false.
     */
    public static ContentType getSourceByName(String name) {
        for (ContentType contentType : values()) {
            if (contentType.getName().equals(name)) {
                return contentType;
            }
        }
        return null;
    }

    /**
     * Substring lookup that returns the constant's Java name rather than its code, e.g.
     * "pcp_pconline_video" gives "Video". A string holding both "article" and "ad" gives "Article"
     * by declaration order. A null argument throws NullPointerException.
     */
    public static String getSourceByContainsName(String name) {
            for (ContentType contentType : values()) {
                if (name.contains(contentType.getName())) {
                    return contentType.toString();
                }
            }
        return null;
    }
    public String getName() {
        return name;
    }

    public String getFullname() {
        return fullname;
    }
}
