/*
 * Brings an existing work_checkin table up to date at startup by adding business-link and name
 * columns, three indexes and a check constraint on biz_type. If the table is not found, nothing is
 * changed, because this class never creates the table. Table lookup goes through JDBC metadata via
 * tableExists and existsInSchema. Every DDL step is either "if not exists" or guarded by a catalog
 * check, so reruns are harmless. A SQLException makes startup fail.
 */
package com.raldavel.crm.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class WorkCheckInSchemaInitializer implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(WorkCheckInSchemaInitializer.class);

    private final DataSource dataSource;

    public WorkCheckInSchemaInitializer(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void run(ApplicationArguments args) {
        try (Connection connection = dataSource.getConnection()) {
            // Returning early avoids ALTER statements failing on a database where the table does
            // not exist yet.
            if (!tableExists(connection, "work_checkin")) {
                return;
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute("alter table work_checkin add column if not exists biz_type varchar(20)");
                statement.execute("alter table work_checkin add column if not exists biz_id bigint");
                statement.execute("alter table work_checkin add column if not exists biz_name varchar(200)");
                statement.execute("alter table work_checkin add column if not exists user_name varchar(100)");
                statement.execute("alter table work_checkin add column if not exists dept_name varchar(200)");
                // The descending date, time and id columns match a newest-first listing per user.
                statement.execute("create index if not exists idx_work_checkin_user_date_time on work_checkin (user_id, checkin_date desc, checkin_time desc, id desc)");
                statement.execute("create index if not exists idx_work_checkin_date_biz on work_checkin (checkin_date desc, biz_type, biz_id)");
                statement.execute("create index if not exists idx_work_checkin_date_dept on work_checkin (checkin_date desc, dept_name)");
                // PostgreSQL's ADD CONSTRAINT has no IF NOT EXISTS form, so this block looks up
                // the constraint name in pg_constraint and adds it only when it is absent. The
                // check lets biz_type be null, so rows that have no business link stay valid.
                statement.execute("""
                        do $$
                        begin
                          if not exists (
                            select 1
                            from pg_constraint
                            where conrelid = 'work_checkin'::regclass
                              and conname = 'work_checkin_biz_type_check'
                          ) then
                            alter table work_checkin
                              add constraint work_checkin_biz_type_check
                              check (biz_type is null or biz_type in ('sales', 'channel', 'opportunity'));
                          end if;
                        end $$;
                        """);
            }
            log.info("Ensured compatibility columns and indexes exist for work_checkin");
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to initialize work_checkin schema compatibility", exception);
        }
    }

    /**
     * The lookup first passes a null schema, which JDBC treats as not narrowing by schema. Only if
     * that finds nothing does it retry with the "public" schema.
     */
    private boolean tableExists(Connection connection, String tableName) throws SQLException {
        if (existsInSchema(connection, null, tableName)) {
            return true;
        }
        return existsInSchema(connection, "public", tableName);
    }

    /**
     * Passes the table name as a pattern, restricted to type TABLE in the connection's catalog.
     * The method returns true as soon as the metadata result has at least one row.
     */
    private boolean existsInSchema(Connection connection, String schemaName, String tableName) throws SQLException {
        try (ResultSet resultSet = connection.getMetaData().getTables(connection.getCatalog(), schemaName, tableName, new String[]{"TABLE"})) {
            return resultSet.next();
        }
    }
}
