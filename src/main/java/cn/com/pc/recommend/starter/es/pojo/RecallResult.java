/*
 * Represents one recalled document with its tags, weight, author, meta and stat maps, search score
 * and the recall strategy that found it. Identity rests on id alone, so a set keeps one copy of a
 * document found by several strategies.
 */
package cn.com.pc.recommend.starter.es.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class RecallResult implements Comparator<Float> {
    private String id;
    private String app;
    private Map<String,String> author;
    private List<Integer> tagIds;
    private int weight;
    private Map<String,String> metaData;
    private Map<String,Integer> statData;
    private Float score;
    private Integer referId;
    private int recallId;
    private String contentType;

    /**
     * Orders two Float values ascending without looking at this instance; unboxing means a null
     * argument throws NullPointerException.
     */
    @Override
    public int compare(Float o1, Float o2) {
        return Float.compare(o1, o2);
    }

    /**
     * Overrides the Lombok equals so only id counts; a null id on this object throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecallResult)) {
            return false;
        }
        RecallResult that = (RecallResult) o;
        return getId().equals(that.getId());
    }
    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

}
