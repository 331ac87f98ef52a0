/*
 * Starts a Spring Boot application with the starter's beans, reads one recall request from a JSON
 * file, runs the recall once and prints the result as indented JSON before the context closes.
 */
package cn.com.pc.recommend.example;

import cn.com.pc.recommend.starter.es.pojo.DmpInParam;
import cn.com.pc.recommend.starter.es.pojo.RecallResultList;
import cn.com.pc.recommend.starter.es.service.MultiSearchRecallService;
import cn.com.pc.recommend.starter.es.util.JsonUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example host application: reads a DmpInParam from the JSON file named on the command line,
 * recalls through the starter and prints the RecallResultList as JSON.
 */
@SpringBootApplication
public class RecallExampleApplication {

    public static void main(String[] args) throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(RecallExampleApplication.class, args)) {
            // The first non-option argument is the request file path; with no such argument,
            // get(0) throws IndexOutOfBoundsException.
            String file = context.getBean(ApplicationArguments.class).getNonOptionArgs().get(0);
            // The bytes are decoded as UTF-8 before parsing, and a malformed file surfaces as the
            // UncheckedIOException from JsonUtils.
            DmpInParam dmpInParam = JsonUtils.jsonToObj(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), DmpInParam.class);
            RecallResultList result = context.getBean(MultiSearchRecallService.class).multiSearchRecallForDmp(dmpInParam);
            System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(result));
        }
    }
}
