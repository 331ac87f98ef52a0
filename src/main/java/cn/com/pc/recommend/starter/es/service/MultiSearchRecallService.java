/*
 * Declares the one method that turns a DmpInParam of input conditions into a RecallResultList of
 * recalled items.
 */
package cn.com.pc.recommend.starter.es.service;

import cn.com.pc.recommend.starter.es.pojo.DmpInParam;
import cn.com.pc.recommend.starter.es.pojo.RecallResultList;

public interface MultiSearchRecallService {
    RecallResultList multiSearchRecallForDmp(DmpInParam dmpInParam);
}
