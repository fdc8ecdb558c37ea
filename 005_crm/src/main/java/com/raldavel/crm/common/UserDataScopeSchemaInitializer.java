/*
 * Creates, at application startup, the PostgreSQL table that grants one user visibility of another
 * user's data, together with its indexes, two later-added columns and its table and column
 * comments. Each statement is either guarded by "if not exists" or is a "comment on", which simply
 * overwrites, so the whole sequence can run on every boot. All statements run in order on one
 * connection and statement. The first SQLException stops the sequence and is rethrown unchecked,
 * which makes startup fail.
 */
package com.raldavel.crm.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * As an ApplicationRunner, Spring Boot calls run once after the application context has started.
 */
@Component
public class UserDataScopeSchemaInitializer implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(UserDataScopeSchemaInitializer.class);

    private final DataSource dataSource;

    public UserDataScopeSchemaInitializer(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void run(ApplicationArguments args) {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // Rows are soft-deleted through is_deleted, where 0 means live. resource_type defaults
            // to 'ALL', and expire_at may be null.
            statement.execute("""
                    create table if not exists sys_user_data_scope_user (
                      id bigserial primary key,
                      tenant_id bigint not null,
                      viewer_user_id bigint not null,
                      owner_user_id bigint not null,
                      resource_type varchar(50) not null default 'ALL',
                      enabled boolean not null default true,
                      expire_at timestamptz,
                      remark varchar(500),
                      created_by bigint,
                      created_at timestamptz not null default now(),
                      updated_at timestamptz not null default now(),
                      is_deleted integer not null default 0
                    )
                    """);
            // The unique index is partial and covers only live rows. For example, after a grant
            // for tenant 1, viewer 5, owner 9 and type 'ALL' is set to is_deleted = 1, a new live
            // row with the same four values can be inserted without a conflict.
            statement.execute("""
                    create unique index if not exists uk_user_data_scope_user
                    on sys_user_data_scope_user (tenant_id, viewer_user_id, owner_user_id, resource_type)
                    where is_deleted = 0
                    """);
            // The column is added separately from the create statement so that a table created
            // before the column existed also gets it. Its not-null default fills existing rows
            // with 'ALL'.
            statement.execute("""
                    alter table sys_user_data_scope_user
                    add column if not exists area_scope_type varchar(20) not null default 'ALL'
                    """);
            // The array defaults to an empty literal, so existing and new rows never hold null
            // here.
            statement.execute("""
                    alter table sys_user_data_scope_user
                    add column if not exists area_codes varchar(100)[] not null default '{}'::varchar[]
                    """);
            // tenant_id and viewer_user_id lead this index, so lookups that filter on those
            // columns can use it.
            statement.execute("""
                    create index if not exists idx_user_data_scope_viewer
                    on sys_user_data_scope_user (tenant_id, viewer_user_id, resource_type, enabled)
                    """);
            statement.execute("""
                    create index if not exists idx_user_data_scope_owner
                    on sys_user_data_scope_user (tenant_id, owner_user_id)
                    """);
            // The comment statements rewrite the same text on every run.
            statement.execute("comment on table sys_user_data_scope_user is '用户到用户的数据可见范围授权'");
            statement.execute("comment on column sys_user_data_scope_user.viewer_user_id is '被授权查看数据的用户ID'");
            statement.execute("comment on column sys_user_data_scope_user.owner_user_id is '数据归属用户ID'");
            statement.execute("comment on column sys_user_data_scope_user.resource_type is '授权资源类型：OPPORTUNITY/EXPANSION/DAILY_REPORT/CHECKIN等'");
            statement.execute("comment on column sys_user_data_scope_user.area_scope_type is '商机业绩归属地范围：ALL全部归属地/CUSTOM指定归属地'");
            statement.execute("comment on column sys_user_data_scope_user.area_codes is '指定可见的商机业绩归属地编码列表，对应 cnarea.area_code'");
            log.info("Ensured sys_user_data_scope_user exists");
        } catch (SQLException exception) {
            // Wrapping the checked SQLException lets run keep the ApplicationRunner signature
            // while still aborting startup.
            throw new IllegalStateException("Failed to initialize user data scope schema", exception);
        }
    }
}
