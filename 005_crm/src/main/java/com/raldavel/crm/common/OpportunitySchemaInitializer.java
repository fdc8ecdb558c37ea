/*
 * At startup, brings an existing PostgreSQL CRM database up to the shape the rest of the code
 * expects, and realigns its sequences with rows already stored. run opens one connection. When
 * crm_opportunity exists, it adds missing columns, an index and column comments, derives
 * archived_at from the archived flag, converts confidence_pct into an A/B/C grade, and tries to
 * move legacy oms_project_code values into opportunity_code. It then checks, inside one explicit
 * transaction, that the customer and opportunity code sequences and the identity sequences of two
 * expansion tables will not hand out a value that is already stored. Each statement is guarded or
 * filtered so that a repeated start finds nothing left to change, and any SQLException aborts
 * startup.
 */
package com.raldavel.crm.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * As an ApplicationRunner bean, run is invoked once by Spring Boot after the application context
 * has started.
 */
@Component
public class OpportunitySchemaInitializer implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(OpportunitySchemaInitializer.class);

    /**
     * Its next value is kept above the largest trailing number among customer codes shaped like
     * CUS-nnnnnnnn-N.
     */
    private static final String CUSTOMER_CODE_SEQUENCE = "crm_customer_code_seq";

    /**
     * Its next value is kept above the largest trailing number among opportunity codes shaped like
     * OPP-nnnnnnnn-N.
     */
    private static final String OPPORTUNITY_CODE_SEQUENCE = "crm_opportunity_code_seq";

    private final DataSource dataSource;

    public OpportunitySchemaInitializer(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void run(ApplicationArguments args) {
        // One connection serves every step. The opportunity schema changes run in whatever
        // auto-commit mode the connection arrives with; only ensureSequences switches to an
        // explicit transaction.
        try (Connection connection = dataSource.getConnection()) {
            // On a database without this table, the column work is skipped. ensureSequences checks
            // each table on its own, so it still runs.
            if (tableExists(connection, "crm_opportunity")) {
                ensureOpportunitySchema(connection);
            }
            ensureSequences(connection);
            log.info("Ensured CRM compatibility columns and sequences exist");
        } catch (SQLException exception) {
            // Rethrowing as an unchecked exception lets the failure escape run, which stops
            // application startup.
            throw new IllegalStateException("Failed to initialize crm_opportunity schema compatibility", exception);
        }
    }

    private void ensureOpportunitySchema(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // The "if not exists" guards turn each of these statements into a no-op once the
            // column is present.
            statement.execute("alter table crm_opportunity add column if not exists pre_sales_id bigint");
            statement.execute("alter table crm_opportunity add column if not exists pre_sales_name varchar(100)");
            statement.execute("alter table crm_opportunity add column if not exists project_ownership_location varchar(100)");
            statement.execute("alter table crm_opportunity add column if not exists latest_progress text");
            statement.execute("alter table crm_opportunity add column if not exists next_plan text");
            statement.execute("alter table crm_opportunity add column if not exists updated_by bigint");
            statement.execute("alter table crm_opportunity add column if not exists archived_at timestamptz");
            statement.execute("alter table crm_opportunity add column if not exists actual_signed_amount numeric(18, 2)");
            // Because of "not null default false", rows that already exist are filled with false
            // as the column is added.
            statement.execute("alter table crm_opportunity add column if not exists is_poc boolean not null default false");
            statement.execute("create index if not exists idx_crm_opportunity_archived_at on crm_opportunity(archived_at)");
            // The comment statements simply overwrite the column description, so running them
            // again is harmless.
            statement.execute("comment on column crm_opportunity.project_ownership_location is '业绩归属地编码，对应 cnarea.area_code'");
            statement.execute("comment on column crm_opportunity.latest_progress is '项目最新进展'");
            statement.execute("comment on column crm_opportunity.next_plan is '下一步销售计划'");
            statement.execute("comment on column crm_opportunity.updated_by is '更新人ID'");
            statement.execute("comment on column crm_opportunity.archived_at is '归档时间'");
            statement.execute("comment on column crm_opportunity.actual_signed_amount is '实际签约金额'");
            statement.execute("comment on column crm_opportunity.is_poc is '是否POC测试项目'");
        }
        // This order matters. The archived_at column added above must exist before
        // ensureArchivedAtStorage reads it, and the legacy code migration runs last.
        ensureArchivedAtStorage(connection);
        ensureConfidenceGradeStorage(connection);
        migrateLegacyOmsProjectCode(connection);
    }

    private void ensureSequences(Connection connection) throws SQLException {
        // The mode is restored in finally, so the connection goes back in the same auto-commit
        // state it arrived in, whether this succeeds or fails.
        boolean originalAutoCommit = connection.getAutoCommit();
        try {
            // With one transaction, the sequence locks taken below last until commit, and all
            // restarts apply together or none do.
            connection.setAutoCommit(false);
            if (tableExists(connection, "crm_customer")) {
                ensureCodeSequence(connection, CUSTOMER_CODE_SEQUENCE, "crm_customer", "customer_code", "CUS");
            }
            if (tableExists(connection, "crm_opportunity")) {
                ensureCodeSequence(connection, OPPORTUNITY_CODE_SEQUENCE, "crm_opportunity", "opportunity_code", "OPP");
            }
            if (tableExists(connection, "crm_sales_expansion")) {
                ensureIdentitySequence(connection, "crm_sales_expansion", "id");
            }
            if (tableExists(connection, "crm_channel_expansion")) {
                ensureIdentitySequence(connection, "crm_channel_expansion", "id");
            }
            connection.commit();
        } catch (SQLException exception) {
            // The original error is rethrown after the rollback. A rollback failure is attached to
            // it as suppressed, not lost.
            rollback(connection, exception);
            throw exception;
        } finally {
            connection.setAutoCommit(originalAutoCommit);
        }
    }

    /**
     * Creates the sequence if needed, then restarts it just past the highest suffix in use. For
     * example, with a max suffix of 41 and a next value of 5, it restarts at 42. With a next value
     * of 50, nothing changes, so the sequence is never moved backwards.
     */
    private void ensureCodeSequence(Connection connection, String sequenceName, String tableName, String columnName,
                                    String codePrefix) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("create sequence if not exists " + sequenceName
                    + " start with 1 increment by 1 minvalue 1");
        }
        // The lock is taken before the max and next values are read, so the comparison and any
        // restart happen under the same lock in this transaction.
        lockSequence(connection, sequenceName);

        long maxSuffix = selectMaxNumericSuffix(connection, tableName, columnName, codePrefix);
        long nextSequenceValue = selectNextSequenceValue(connection, sequenceName);
        if (nextSequenceValue <= maxSuffix) {
            restartSequence(connection, sequenceName, increment(maxSuffix, sequenceName));
        }
    }

    /**
     * Applies the same forward-only realignment to the sequence owned by a serial or identity
     * column. If the column owns no sequence, it does nothing.
     */
    private void ensureIdentitySequence(Connection connection, String tableName, String columnName) throws SQLException {
        String sequenceName = selectIdentitySequenceName(connection, tableName, columnName);
        // pg_get_serial_sequence yields SQL NULL when the column has no owned sequence, and
        // getString turns that into null here.
        if (sequenceName == null || sequenceName.isBlank()) {
            return;
        }

        lockSequence(connection, sequenceName);

        long maxId = selectMaxId(connection, tableName, columnName);
        long nextSequenceValue = selectNextSequenceValue(connection, sequenceName);
        if (nextSequenceValue <= maxId) {
            restartSequence(connection, sequenceName, increment(maxId, sequenceName));
        }
    }

    private String selectIdentitySequenceName(Connection connection, String tableName, String columnName)
            throws SQLException {
        // The name returned is schema-qualified, so it can be passed directly into the alter and
        // select statements that follow.
        try (PreparedStatement statement = connection.prepareStatement("select pg_get_serial_sequence(?, ?)")) {
            statement.setString(1, tableName);
            statement.setString(2, columnName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        }
    }

    private long selectMaxId(Connection connection, String tableName, String columnName) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("select coalesce(max(" + columnName + "), 0) from " + tableName)) {
            return resultSet.next() ? resultSet.getLong(1) : 0L;
        }
    }

    // Altering the sequence takes a lock on it until the surrounding transaction ends.
    private void lockSequence(Connection connection, String sequenceName) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("alter sequence " + sequenceName + " no cycle");
        }
    }

    private void restartSequence(Connection connection, String sequenceName, long nextValue) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("alter sequence " + sequenceName + " restart with " + nextValue);
        }
    }

    /**
     * Guards the +1 so that a maximum of Long.MAX_VALUE becomes an error instead of wrapping to
     * Long.MIN_VALUE and restarting the sequence at a negative value.
     */
    private long increment(long value, String sequenceName) throws SQLException {
        if (value == Long.MAX_VALUE) {
            throw new SQLException("Sequence " + sequenceName + " has exhausted bigint values");
        }
        return value + 1;
    }

    private void rollback(Connection connection, SQLException originalException) {
        try {
            connection.rollback();
        } catch (SQLException rollbackException) {
            originalException.addSuppressed(rollbackException);
        }
    }

    // Highest trailing number among codes shaped like PREFIX-nnnnnnnn-N.
    private long selectMaxNumericSuffix(Connection connection, String tableName, String columnName, String codePrefix)
            throws SQLException {
        // The regular expression in the where clause keeps only codes shaped like
        // PREFIX-8digits-digits. substring then takes the trailing digit run, for example 7 from
        // CUS-12345678-7, and casts it to bigint. A code such as CUS-X-9 is ignored, and with no
        // matching rows coalesce gives 0.
        String sql = "select coalesce(max((substring(" + columnName + " from '([0-9]+)$'))::bigint), 0) from "
                + tableName
                + " where " + columnName + " ~ '^" + codePrefix + "-[0-9]{8}-[0-9]+$'";
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next() ? resultSet.getLong(1) : 0L;
        }
    }

    // Value the next nextval() call on the sequence will return.
    private long selectNextSequenceValue(Connection connection, String sequenceName) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "select case when is_called then last_value + 1 else last_value end from " + sequenceName)) {
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }
            // A missing row is treated as an error instead of a default, because a wrong next
            // value would defeat the comparison in both callers.
            throw new SQLException("Unable to read sequence " + sequenceName);
        }
    }

    /**
     * Makes archived_at follow the archived flag. Archived rows keep an existing timestamp or fall
     * back to updated_at, then created_at, then now(); other rows get null, and a null flag counts
     * as false. The "is distinct from" filter updates only rows whose value would change, so a
     * rerun touches no rows.
     */
    private void ensureArchivedAtStorage(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    update crm_opportunity
                    set archived_at = case
                        when coalesce(archived, false) then coalesce(archived_at, updated_at, created_at, now())
                        else null
                    end
                    where archived_at is distinct from case
                        when coalesce(archived, false) then coalesce(archived_at, updated_at, created_at, now())
                        else null
                    end
                    """);
        }
    }

    private void ensureConfidenceGradeStorage(Connection connection) throws SQLException {
        // A null result means the column is absent, so there is nothing to convert.
        String dataType = findColumnDataType(connection, "crm_opportunity", "confidence_pct");
        if (dataType == null) {
            return;
        }

        try (Statement statement = connection.createStatement()) {
            // The existing check is dropped first so that it cannot reject the type change or the
            // rewritten values. It is added back at the end.
            statement.execute("alter table crm_opportunity drop constraint if exists crm_opportunity_confidence_pct_check");
            if (isNumericType(dataType)) {
                // Numeric scores map by threshold: 85 gives A, 60 gives B, 59.9 gives C. A null
                // score fails both comparisons and becomes C, which lets the not-null step below
                // succeed.
                statement.execute("""
                        alter table crm_opportunity
                        alter column confidence_pct type varchar(1)
                        using case
                            when confidence_pct >= 80 then 'A'
                            when confidence_pct >= 60 then 'B'
                            else 'C'
                        end
                        """);
            } else {
                // For text values, A, B and C are kept after trimming and uppercasing, so " b "
                // becomes B. Plain decimal strings map by the same thresholds, and anything else,
                // including null or empty, becomes C. Only rows that would change are updated.
                statement.execute("""
                        update crm_opportunity
                        set confidence_pct = case
                            when upper(btrim(confidence_pct)) = 'A' then 'A'
                            when upper(btrim(confidence_pct)) = 'B' then 'B'
                            when upper(btrim(confidence_pct)) = 'C' then 'C'
                            when btrim(confidence_pct) ~ '^[0-9]+(\\.[0-9]+)?$' and btrim(confidence_pct)::numeric >= 80 then 'A'
                            when btrim(confidence_pct) ~ '^[0-9]+(\\.[0-9]+)?$' and btrim(confidence_pct)::numeric >= 60 then 'B'
                            else 'C'
                        end
                        where confidence_pct is distinct from case
                            when upper(btrim(confidence_pct)) = 'A' then 'A'
                            when upper(btrim(confidence_pct)) = 'B' then 'B'
                            when upper(btrim(confidence_pct)) = 'C' then 'C'
                            when btrim(confidence_pct) ~ '^[0-9]+(\\.[0-9]+)?$' and btrim(confidence_pct)::numeric >= 80 then 'A'
                            when btrim(confidence_pct) ~ '^[0-9]+(\\.[0-9]+)?$' and btrim(confidence_pct)::numeric >= 60 then 'B'
                            else 'C'
                        end
                        """);
                // Once the update has run, every value is a single letter, so narrowing the column
                // to varchar(1) cannot truncate anything.
                statement.execute("alter table crm_opportunity alter column confidence_pct type varchar(1)");
            }
            statement.execute("alter table crm_opportunity alter column confidence_pct set default 'C'");
            statement.execute("alter table crm_opportunity alter column confidence_pct set not null");
            // The block looks the constraint up by name alone in pg_constraint and adds the A/B/C
            // check only when no constraint with that name is found.
            statement.execute("""
                    do $$
                    begin
                        if not exists (
                            select 1
                            from pg_constraint
                            where conname = 'crm_opportunity_confidence_pct_check'
                        ) then
                            alter table crm_opportunity
                            add constraint crm_opportunity_confidence_pct_check
                            check (confidence_pct in ('A', 'B', 'C'));
                        end if;
                    end
                    $$;
                    """);
            statement.execute("comment on column crm_opportunity.confidence_pct is '把握度等级(A/B/C)'");
        }
    }

    /**
     * Searches only the session's current_schema(), and returns null when the column is not found
     * there.
     */
    private String findColumnDataType(Connection connection, String tableName, String columnName) throws SQLException {
        String sql = """
                select data_type
                from information_schema.columns
                where table_schema = current_schema()
                  and table_name = ?
                  and column_name = ?
                limit 1
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, tableName);
            statement.setString(2, columnName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString("data_type") : null;
            }
        }
    }

    /**
     * Compares against data_type as information_schema spells it. For example, "character varying"
     * is not matched here and takes the text branch.
     */
    private boolean isNumericType(String dataType) {
        return "smallint".equalsIgnoreCase(dataType)
                || "integer".equalsIgnoreCase(dataType)
                || "bigint".equalsIgnoreCase(dataType)
                || "numeric".equalsIgnoreCase(dataType)
                || "decimal".equalsIgnoreCase(dataType);
    }

    /**
     * Replaces generated OPP- codes with the trimmed legacy code, and drops the legacy column only
     * when every eligible row has been migrated.
     */
    private void migrateLegacyOmsProjectCode(Connection connection) throws SQLException {
        String legacyColumnType = findColumnDataType(connection, "crm_opportunity", "oms_project_code");
        if (legacyColumnType == null) {
            return;
        }

        try (Statement statement = connection.createStatement()) {
            // A row is updated only if no other row already holds the target code, and only if no
            // lower-id OPP- row carries the same legacy code. For example, if ids 3 and 7 both
            // carry X, only row 3 takes X. The subqueries see the table as it was before this
            // statement, so row 7 is blocked by the id rule and not by row 3's new value.
            statement.execute("""
                    update crm_opportunity
                    set opportunity_code = btrim(oms_project_code)
                    where coalesce(nullif(btrim(oms_project_code), ''), '') <> ''
                      and opportunity_code like 'OPP-%'
                      and opportunity_code is distinct from btrim(oms_project_code)
                      and not exists (
                          select 1
                          from crm_opportunity other
                          where other.id <> crm_opportunity.id
                            and other.opportunity_code = btrim(crm_opportunity.oms_project_code)
                      )
                      and not exists (
                          select 1
                          from crm_opportunity same
                          where same.id < crm_opportunity.id
                            and same.opportunity_code like 'OPP-%'
                            and btrim(same.oms_project_code) = btrim(crm_opportunity.oms_project_code)
                      )
                    """);
            // Any row still matching the migration's basic criteria means a code could not be
            // applied without a clash.
            try (ResultSet unmigrated = statement.executeQuery("""
                    select 1
                    from crm_opportunity
                    where coalesce(nullif(btrim(oms_project_code), ''), '') <> ''
                      and opportunity_code like 'OPP-%'
                      and opportunity_code is distinct from btrim(oms_project_code)
                    limit 1
                    """)) {
                if (unmigrated.next()) {
                    // The column is kept so that the unmigrated legacy values are not lost. Later
                    // starts retry the migration.
                    log.warn("Keep crm_opportunity.oms_project_code because some legacy project codes are already used by other opportunities");
                    return;
                }
            }
            // Reached only when no eligible rows remain, so dropping the column discards no
            // unmigrated values.
            statement.execute("alter table crm_opportunity drop column if exists oms_project_code");
        }
    }

    // Looks in the connection's default schema first, then in public.
    private boolean tableExists(Connection connection, String tableName) throws SQLException {
        // Under JDBC, a null schema argument means the schema is not used to narrow the search, so
        // this first lookup can match the table in any schema.
        if (existsInSchema(connection, null, tableName)) {
            return true;
        }
        return existsInSchema(connection, "public", tableName);
    }

    /**
     * Only objects reported with type TABLE are counted. A view with the same name returns no row
     * here.
     */
    private boolean existsInSchema(Connection connection, String schema, String tableName) throws SQLException {
        try (ResultSet resultSet = connection.getMetaData()
                .getTables(connection.getCatalog(), schema, tableName, new String[]{"TABLE"})) {
            return resultSet.next();
        }
    }
}
