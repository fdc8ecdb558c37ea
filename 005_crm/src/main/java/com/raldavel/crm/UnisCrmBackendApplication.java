/*
 * Boots the Spring application, scanning the whole package for components and the two mapper
 * packages for MyBatis mappers, binding six configuration-property classes and turning on
 * scheduled tasks.
 */
package com.raldavel.crm;

import com.raldavel.crm.config.BusinessCalendarProperties;
import com.raldavel.crm.config.InternalAuthProperties;
import com.raldavel.crm.config.MinioProperties;
import com.raldavel.crm.config.OmsProperties;
import com.raldavel.crm.config.WecomProperties;
import com.raldavel.crm.config.WorkReportProperties;

import java.util.TimeZone;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "com.raldavel.crm")
@MapperScan({"com.raldavel.crm.mapper", "com.raldavel.crm.llm.mapper"})
@EnableConfigurationProperties({
        WecomProperties.class,
        OmsProperties.class,
        InternalAuthProperties.class,
        WorkReportProperties.class,
        MinioProperties.class,
        BusinessCalendarProperties.class
})
@EnableScheduling
public class UnisCrmBackendApplication {

    public static void main(String[] args) {
        // The default zone is set before the context starts so that every date and time computed
        // without an explicit zone, including in scheduled jobs, uses Asia/Shanghai rather than
        // the host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        SpringApplication.run(UnisCrmBackendApplication.class, args);
    }
}
