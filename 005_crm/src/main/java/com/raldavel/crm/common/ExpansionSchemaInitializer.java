/*
 * At startup, brings the PostgreSQL schema of crm_channel_expansion up to what channel code
 * handling expects, and does nothing when that table is absent. Each step runs in order on one
 * connection: a table check through JDBC metadata, creation of the code sequence, then a partial
 * unique index on channel_code. The index is skipped with a warning when non-blank codes already
 * repeat. Any SQLException comes back as an IllegalStateException.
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

@Component
public class ExpansionSchemaInitializer implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(ExpansionSchemaInitializer.class);
    /**
     * This name is concatenated straight into the DDL, so it must stay a valid unquoted
     * identifier.
     */
    private static final String CHANNEL_CODE_SEQUENCE = "crm_channel_expansion_code_seq";

    private final DataSource dataSource;

    public ExpansionSchemaInitializer(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void run(ApplicationArguments args) {
        // The connection closes on every path, including the early return for a missing table.
        try (Connection connection = dataSource.getConnection()) {
            if (!tableExists(connection, "crm_channel_expansion")) {
                return;
            }
            // The sequence is ensured before the index step, so it exists even when duplicate data
            // makes the index step skip.
            ensureChannelCodeSequence(connection);
            ensureChannelCodeUniqueIndex(connection);
            log.info("Ensured channel expansion sequence compatibility");
        } catch (SQLException exception) {
            // Wrapping lets the failure propagate out of run(), which cannot throw SQLException.
            throw new IllegalStateException("Failed to initialize crm_channel_expansion schema compatibility", exception);
        }
    }

    private void ensureChannelCodeSequence(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // With if not exists, restarts are harmless, and an existing sequence keeps its
            // current value.
            statement.execute("create sequence if not exists " + CHANNEL_CODE_SEQUENCE
                    + " start with 1 increment by 1 minvalue 1");
        }
    }

    private void ensureChannelCodeUniqueIndex(Connection connection) throws SQLException {
        // The lookup checks the current schema only.
        if (indexExists(connection, "uk_crm_channel_expansion_code")) {
            return;
        }
        // A unique index over duplicate values would fail to build, so startup continues without
        // it.
        if (hasDuplicateChannelCodes(connection)) {
            log.warn("Skip creating unique index uk_crm_channel_expansion_code because duplicate channel_code data already exists");
            return;
        }
        try (Statement statement = connection.createStatement()) {
            // Null and whitespace-only codes fall outside this partial index, so many rows may
            // lack a code while each real code stays unique.
            statement.execute("""
                    create unique index if not exists uk_crm_channel_expansion_code
                    on crm_channel_expansion(channel_code)
                    where channel_code is not null
                      and btrim(channel_code) <> ''
                    """);
        }
    }

    private boolean hasDuplicateChannelCodes(Connection connection) throws SQLException {
        // For example, two rows holding 'A1' form one group with count 2, so a row comes back,
        // while 'A1' and ' A1' stay separate, just as the index compares them.
        String sql = """
                select 1
                from crm_channel_expansion
                where channel_code is not null
                  and btrim(channel_code) <> ''
                group by channel_code
                having count(1) > 1
                limit 1
                """;
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next();
        }
    }

    private boolean indexExists(Connection connection, String indexName) throws SQLException {
        String sql = """
                select 1
                from pg_indexes
                where schemaname = current_schema()
                  and indexname = ?
                limit 1
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, indexName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private boolean tableExists(Connection connection, String tableName) throws SQLException {
        // A null schema pattern leaves the schema out of the search, and then public is tried.
        if (existsInSchema(connection, null, tableName)) {
            return true;
        }
        return existsInSchema(connection, "public", tableName);
    }

    private boolean existsInSchema(Connection connection, String schemaName, String tableName) throws SQLException {
        try (ResultSet resultSet = connection.getMetaData().getTables(connection.getCatalog(), schemaName, tableName, new String[]{"TABLE"})) {
            return resultSet.next();
        }
    }
}
