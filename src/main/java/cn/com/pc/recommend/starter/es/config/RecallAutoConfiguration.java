package cn.com.pc.recommend.starter.es.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Makes the starter's repositories and recall service beans in the host application. The
 * RestHighLevelClient they use comes from Spring Boot's Elasticsearch auto-configuration
 * (spring.elasticsearch.rest.uris).
 */
@Configuration
@ComponentScan("cn.com.pc.recommend.starter.es")
public class RecallAutoConfiguration {
}
