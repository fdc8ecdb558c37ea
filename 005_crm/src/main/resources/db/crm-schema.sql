-- CRM 基础表（PostgreSQL）。每次启动由 spring.sql.init 在 garmeria 表之后执行，必须可重复执行；
-- 各 *SchemaInitializer 随后再补充列与索引。

-- 工作：签到、日报
create table if not exists work_daily_report (
    id                 bigserial primary key,
    tenant_id          bigint,
    user_id            bigint       not null,
    report_date        date         not null,
    user_name          varchar(100),
    dept_name          varchar(200),
    work_content       text,
    tomorrow_plan      text,
    line_items         text,
    plan_items         text,
    attachments        text,
    report_to_user_ids text,
    status             varchar(20)  default 'submitted',
    score              integer,
    submit_time        timestamptz,
    created_at         timestamptz  default now(),
    updated_at         timestamptz  default now()
);
create unique index if not exists uk_work_daily_report_user_date on work_daily_report (user_id, report_date);

-- WorkCheckInSchemaInitializer 启动时补充 biz_type/biz_id/biz_name/user_name/dept_name 列、索引与 biz_type 检查
create table if not exists work_checkin (
    id            bigserial primary key,
    tenant_id     bigint,
    user_id       bigint        not null,
    checkin_date  date          not null,
    checkin_time  time          not null,
    latitude      numeric(10,7),
    longitude     numeric(10,7),
    location_text varchar(500),
    photo_urls    text,
    remark        text,
    status        varchar(20)   default 'normal',
    created_at    timestamptz   default now()
);

-- 商机、客户、地区
create table if not exists crm_customer (
    id            bigint primary key,
    customer_code varchar(50),
    customer_name varchar(200) not null,
    industry      varchar(100),
    province      varchar(100),
    city          varchar(100),
    source        varchar(50),
    status        varchar(30)  default 'potential',
    owner_user_id bigint,
    created_at    timestamptz  default now(),
    updated_at    timestamptz  default now()
);

-- confidence_pct（百分数）与 oms_project_code 为旧结构：OpportunitySchemaInitializer 启动时
-- 把前者换成 A/B/C 等级、把后者并入 opportunity_code 后删除（有旧编号因重复未能并入时保留），并补充其余列。
create table if not exists crm_opportunity (
    id                   bigserial primary key,
    opportunity_code     varchar(50),
    opportunity_name     varchar(200) not null,
    customer_id          bigint,
    owner_user_id        bigint,
    project_location     varchar(100),
    operator_name        varchar(100),
    amount               numeric(18, 2),
    expected_close_date  date,
    confidence_pct       numeric(5, 2),
    stage                varchar(50),
    opportunity_type     varchar(50),
    product_type         varchar(100),
    source               varchar(50),
    sales_expansion_id   bigint,
    channel_expansion_id bigint,
    competitor_name      varchar(200),
    oms_project_code     varchar(50),
    pushed_to_oms        boolean      default false,
    oms_push_time        timestamptz,
    archived             boolean      default false,
    status               varchar(30),
    description          text,
    created_by           bigint,
    created_at           timestamptz  default now(),
    updated_at           timestamptz  default now()
);

create table if not exists crm_opportunity_followup (
    id             bigserial primary key,
    opportunity_id bigint      not null,
    user_id        bigint,
    followup_type  varchar(50),
    content        text,
    next_action    text,
    followup_time  timestamptz,
    created_at     timestamptz default now()
);
create index if not exists idx_crm_opportunity_followup_opportunity on crm_opportunity_followup (opportunity_id);

-- 行政区划：level 1 为省级，area_code 为字符串编码
create table if not exists cnarea (
    id          bigint primary key,
    level       smallint     not null,
    parent_code varchar(20),
    area_code   varchar(20)  not null,
    name        varchar(100) not null,
    short_name  varchar(50)
);
create unique index if not exists uk_cnarea_area_code on cnarea (area_code);

-- 拓展
-- 售前拓展与渠道拓展的 id 为序列（OpportunitySchemaInitializer 启动时按 max(id) 校准序列）；
-- ExpansionSchemaInitializer 补充渠道编号序列 crm_channel_expansion_code_seq 与唯一索引。
create table if not exists crm_sales_expansion (
    id             bigserial primary key,
    employee_no    varchar(50),
    candidate_name varchar(100) not null,
    mobile         varchar(30),
    industry       varchar(100),
    stage          varchar(50),
    intent_level   varchar(20),
    remark         text,
    owner_user_id  bigint,
    created_at     timestamptz  default now(),
    updated_at     timestamptz  default now()
);

create table if not exists crm_channel_expansion (
    id               bigserial primary key,
    channel_code     varchar(50),
    channel_name     varchar(200) not null,
    province         varchar(100),
    city             varchar(100),
    channel_industry varchar(100),
    stage            varchar(50),
    intent_level     varchar(20),
    remark           text,
    owner_user_id    bigint,
    created_at       timestamptz  default now(),
    updated_at       timestamptz  default now()
);

create table if not exists crm_channel_expansion_contact (
    id                   bigserial primary key,
    channel_expansion_id bigint       not null,
    sort_order           integer,
    name                 varchar(100) not null,
    mobile               varchar(30),
    position             varchar(100),
    created_at           timestamptz  default now()
);
create index if not exists idx_crm_channel_expansion_contact_channel on crm_channel_expansion_contact (channel_expansion_id);

-- 拓展跟进：biz_type 为 sales（售前拓展）或 channel（渠道拓展），biz_id 为对应拓展ID
create table if not exists crm_expansion_followup (
    id            bigserial primary key,
    biz_type      varchar(20) not null,
    biz_id        bigint      not null,
    user_id       bigint,
    followup_type varchar(50),
    content       text,
    next_action   text,
    followup_time timestamptz,
    created_at    timestamptz default now()
);
create index if not exists idx_crm_expansion_followup_biz on crm_expansion_followup (biz_type, biz_id);

-- 待办、评论、动态
create table if not exists crm_todo (
    id         bigserial primary key,
    tenant_id  bigint,
    user_id    bigint       not null,
    title      varchar(200) not null,
    status     varchar(20)  default 'todo',
    priority   varchar(20)  default 'medium',
    biz_type   varchar(20),
    biz_id     bigint,
    due_date   date,
    created_at timestamptz  default now(),
    updated_at timestamptz  default now()
);
create index if not exists idx_crm_todo_user_due on crm_todo (user_id, due_date);

create table if not exists work_report_comment (
    id         bigserial primary key,
    tenant_id  bigint,
    report_id  bigint      not null,
    user_id    bigint,
    content    text,
    created_at timestamptz default now()
);
create index if not exists idx_work_report_comment_report on work_report_comment (report_id);

-- 业务动态：operator_user_id 为操作人（MCP 通用搜索按它限定可见范围）
create table if not exists crm_activity_log (
    id               bigserial primary key,
    biz_type         varchar(50),
    biz_id           bigint,
    biz_name         varchar(200),
    action           varchar(50),
    content          text,
    operator_user_id bigint,
    operator_name    varchar(100),
    created_at       timestamptz default now()
);
create index if not exists idx_crm_activity_log_operator on crm_activity_log (operator_user_id, created_at);
