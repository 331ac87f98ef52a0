/*
 * Numbers the recall strategies 1 to 9, each with a Chinese description. Ids follow declaration
 * order, so ordinal() + 1 equals getId() for every constant. Constants 7 to 9 repeat strategies 1
 * to 3, and the last two widen the time range.
 */
package cn.com.pc.recommend.starter.es.common;

public enum  RecallIdEnum {
   /**
    * 按热度顺序取文章
    */
   hotArticle(1,"按热度顺序取文章"),
   /**
    * 通过短期兴趣及权重取文章
    */
   realTimeArticle(2,"通过短期兴趣及权重取文章"),
   /**
    * 召回长期兴趣文章
    */
   longTermArticle(3,"召回长期兴趣文章"),
   /**
    * 取发布时间小于h（h=24）小时的文章
    */
   newPostArticle(4,"取发布时间小于h（h=24）小时的文章"),
   /**
    * 通过长期兴趣和短期兴趣及权重取视频
    */
   interrestHotVideo(5,"通过长期兴趣和短期兴趣及权重取视频"),
   /**
    * 通过短期兴趣及权重取文章
    */
   newPostVideo(6,"通过短期兴趣及权重取文章"),
   /**
    * 按热度顺序取文章
    */
   hotArticle2(7,"按热度顺序取文章"),
   /**
    * 通过短期兴趣及权重取文章(放大时间范围)
    */
   realTimeArticle2(8,"通过短期兴趣及权重取文章(放大时间范围)"),
   /**
    * 召回长期兴趣文章(放大时间范围)
    */
   longTermArticle2(9,"召回长期兴趣文章(放大时间范围)");

   /**
    * These fields are not final, but with no setters the values set by the constructor stay fixed.
    */
   private int id;
   private String desc;

    RecallIdEnum(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    public int getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }
}
