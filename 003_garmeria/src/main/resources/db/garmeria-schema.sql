-- GarmeRia 基础表（PostgreSQL）。每次启动由 spring.sql.init 执行，必须可重复执行。
-- 主键由 MyBatis-Plus ASSIGN_ID 分配（bigint），sys_bot_credential 除外（bigserial）。
-- status: 1 启用 / 0 停用；is_deleted: 0 正常 / 1 已删除。

create table if not exists sys_user (
    user_id            bigint primary key,
    username           varchar(64)  not null,
    password_hash      varchar(100),
    display_name       varchar(100),
    email              varchar(128),
    phone              varchar(32),
    avatar_url         varchar(500),
    pwd_reset_required integer      default 0,
    is_platform_admin  boolean      default false,
    status             integer      not null default 1,
    is_deleted         integer      not null default 0,
    created_at         timestamp    default now(),
    updated_at         timestamp    default now()
);
create unique index if not exists uk_sys_user_username on sys_user (username) where is_deleted = 0;
create index if not exists idx_sys_user_phone on sys_user (phone);

create table if not exists sys_tenant (
    id            bigint primary key,
    tenant_code   varchar(64)  not null,
    tenant_name   varchar(128),
    expire_time   timestamp,
    contact_name  varchar(64),
    contact_phone varchar(32),
    remark        varchar(500),
    status        integer      not null default 1,
    is_deleted    integer      not null default 0,
    created_at    timestamp    default now(),
    updated_at    timestamp    default now()
);
create unique index if not exists uk_sys_tenant_code on sys_tenant (tenant_code) where is_deleted = 0;

create table if not exists sys_tenant_user (
    id         bigint primary key,
    user_id    bigint    not null,
    tenant_id  bigint    not null,
    org_id     bigint,
    status     integer   not null default 1,
    is_deleted integer   not null default 0,
    created_at timestamp default now(),
    updated_at timestamp default now()
);
create unique index if not exists uk_sys_tenant_user on sys_tenant_user (user_id, tenant_id) where is_deleted = 0;
create index if not exists idx_sys_tenant_user_tenant on sys_tenant_user (tenant_id, org_id);

create table if not exists sys_org (
    id         bigint primary key,
    tenant_id  bigint,
    parent_id  bigint,
    org_name   varchar(128),
    org_code   varchar(64),
    org_path   varchar(500),
    sort_order integer   default 0,
    status     integer   not null default 1,
    is_deleted integer   not null default 0,
    created_at timestamp default now(),
    updated_at timestamp default now()
);
create index if not exists idx_sys_org_tenant on sys_org (tenant_id, parent_id);

create table if not exists sys_role (
    role_id         bigint primary key,
    tenant_id       bigint       not null,
    role_code       varchar(64),
    role_name       varchar(128),
    remark          varchar(500),
    data_scope_type varchar(20),
    status          integer      not null default 1,
    is_deleted      integer      not null default 0,
    created_at      timestamp    default now(),
    updated_at      timestamp    default now()
);
create index if not exists idx_sys_role_tenant on sys_role (tenant_id, role_code);

create table if not exists sys_user_role (
    id         bigint primary key,
    user_id    bigint    not null,
    role_id    bigint    not null,
    tenant_id  bigint,
    status     integer   not null default 1,
    is_deleted integer   not null default 0,
    created_at timestamp default now(),
    updated_at timestamp default now()
);
create index if not exists idx_sys_user_role_user on sys_user_role (user_id, tenant_id);
create index if not exists idx_sys_user_role_role on sys_user_role (role_id);

create table if not exists sys_permission (
    perm_id     bigint primary key,
    parent_id   bigint,
    name        varchar(128),
    code        varchar(128),
    perm_type   varchar(20),
    level       integer,
    path        varchar(255),
    component   varchar(255),
    icon        varchar(100),
    sort_order  integer      default 0,
    is_visible  integer      default 1,
    description varchar(500),
    meta        text,
    tenant_id   bigint,
    status      integer      not null default 1,
    is_deleted  integer      not null default 0,
    created_at  timestamp    default now(),
    updated_at  timestamp    default now()
);
create index if not exists idx_sys_permission_code on sys_permission (code);
create index if not exists idx_sys_permission_parent on sys_permission (parent_id);

create table if not exists sys_role_permission (
    id      bigint primary key,
    role_id bigint not null,
    perm_id bigint not null
);
create index if not exists idx_sys_role_permission_role on sys_role_permission (role_id);
create index if not exists idx_sys_role_permission_perm on sys_role_permission (perm_id);

create table if not exists sys_role_data_scope_org (
    id      bigint primary key,
    role_id bigint not null,
    org_id  bigint not null
);
create index if not exists idx_sys_role_data_scope_org_role on sys_role_data_scope_org (role_id);

create table if not exists sys_dict_type (
    dict_type_id bigint primary key,
    type_code    varchar(64)  not null,
    type_name    varchar(128),
    remark       varchar(500),
    tenant_id    bigint,
    status       integer      not null default 1,
    is_deleted   integer      not null default 0,
    created_at   timestamp    default now(),
    updated_at   timestamp    default now()
);
create unique index if not exists uk_sys_dict_type_code on sys_dict_type (type_code) where is_deleted = 0;

create table if not exists sys_dict_item (
    dict_item_id bigint primary key,
    type_code    varchar(64)  not null,
    item_label   varchar(128),
    item_value   varchar(128),
    sort_order   integer      default 0,
    remark       varchar(500),
    tenant_id    bigint,
    status       integer      not null default 1,
    is_deleted   integer      not null default 0,
    created_at   timestamp    default now(),
    updated_at   timestamp    default now()
);
create index if not exists idx_sys_dict_item_type on sys_dict_item (type_code, sort_order);

create table if not exists sys_param (
    param_id    bigint primary key,
    param_key   varchar(128) not null,
    param_value text,
    param_type  varchar(20),
    is_system   integer      default 0,
    description varchar(500),
    tenant_id   bigint,
    status      integer      not null default 1,
    is_deleted  integer      not null default 0,
    created_at  timestamp    default now(),
    updated_at  timestamp    default now()
);
create unique index if not exists uk_sys_param_key on sys_param (param_key) where is_deleted = 0;

create table if not exists sys_log (
    id            bigint primary key,
    tenant_id     bigint,
    user_id       bigint,
    username      varchar(255),
    source_system varchar(64),
    log_type      varchar(32),
    module_name   varchar(128),
    action_name   varchar(255),
    operation     text,
    method        varchar(500),
    params        text,
    status        integer,
    ip            varchar(64),
    duration      bigint,
    created_at    timestamp default now()
);
create index if not exists idx_sys_log_tenant_created on sys_log (tenant_id, created_at);
create index if not exists idx_sys_log_created on sys_log (created_at);

create table if not exists sys_platform_config (
    id                 bigint primary key,
    project_name       varchar(255),
    logo_url           varchar(500),
    icon_url           varchar(500),
    login_bg_url       varchar(500),
    icp_info           varchar(255),
    copyright_info     varchar(255),
    system_description text
);

create table if not exists sys_bot_credential (
    id               bigserial primary key,
    bot_id           varchar(64)  not null,
    secret_hash      varchar(100),
    secret_salt      varchar(64),
    user_id          bigint,
    status           varchar(8)   default '0',
    expire_time      timestamp,
    last_access_time timestamp,
    last_access_ip   varchar(64),
    remark           varchar(500),
    create_by        varchar(64),
    create_time      timestamp    default now(),
    update_by        varchar(64),
    update_time      timestamp    default now()
);
create unique index if not exists uk_sys_bot_credential_bot_id on sys_bot_credential (bot_id);
create index if not exists idx_sys_bot_credential_user on sys_bot_credential (user_id);

create table if not exists device_info (
    device_id   bigint primary key,
    user_id     bigint,
    device_code varchar(64),
    device_name varchar(128),
    tenant_id   bigint,
    status      integer   not null default 1,
    is_deleted  integer   not null default 0,
    created_at  timestamp default now(),
    updated_at  timestamp default now()
);
create index if not exists idx_device_info_user_code on device_info (user_id, device_code);
