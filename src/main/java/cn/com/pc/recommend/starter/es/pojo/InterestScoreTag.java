/*
 * Holds one interest tag with its score and two proportions. Lombok @Data makes equality use all
 * four fields, which decides duplicates in sets.
 */
package cn.com.pc.recommend.starter.es.pojo;

import lombok.Data;

import java.io.Serializable;

@Data
public class InterestScoreTag implements Serializable {
    /**
     * 热度
     */
    private int score;
    /**
     * tagId
     */
    private int tagId;
    /**
     * 相对比例
     */
    private double weight;
    /**
      *  绝对比例
     */
    private double alpha;
}
