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

-- 商机、客户、地区

-- 拓展

-- 待办、评论、动态
