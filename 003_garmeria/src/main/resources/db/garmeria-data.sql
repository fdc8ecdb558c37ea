-- GarmeRia 初始数据。每次启动执行，已存在的行保持不变（on conflict do nothing）。

-- 平台管理员：admin / admin123（BCrypt），登录后处于虚拟租户 0 "SYSTEM"，无需 sys_tenant_user 行
insert into sys_user (user_id, username, password_hash, display_name, pwd_reset_required, is_platform_admin, status, is_deleted, created_at, updated_at)
values (1, 'admin', '$2a$10$uBWT5OeFPCXPr3GsgKVPmep5ez3fsPoFcKU2SxgoWArm5DksTSANu', '平台管理员', 0, true, 1, 0, now(), now())
on conflict do nothing;

-- 权限编码（代码中 PermissionService.hasPermi 校验的编码及其上级菜单）
insert into sys_permission (perm_id, parent_id, name, code, perm_type, level, sort_order, is_visible, description, status, is_deleted, created_at, updated_at) values
(1,  null, '首页看板',       'dashboard',                          'MENU',   1, 1, 1, '首页统计卡片与经营分析卡片', 1, 0, now(), now()),
(11, 1, '查看统计卡片',   'dashboard_stats_card:view',          'BUTTON', 2, 1, 1, '首页统计卡片及 MCP 报表汇总查询', 1, 0, now(), now()),
(12, 1, '查看经营分析卡片', 'dashboard_analytics_card:view',    'BUTTON', 2, 2, 1, '首页经营分析卡片及 MCP 报表查询', 1, 0, now(), now()),
(2,  null, '经营分析配置',   'dashboard_analytics_config',         'MENU',   1, 2, 1, '首页经营分析面板配置', 1, 0, now(), now()),
(21, 2, '查看配置',       'dashboard_analytics_config:view',    'BUTTON', 2, 1, 1, '查看首页经营分析配置', 1, 0, now(), now()),
(22, 2, '修改配置',       'dashboard_analytics_config:update',  'BUTTON', 2, 2, 1, '修改首页经营分析配置、同步业务日历', 1, 0, now(), now()),
(23, 2, '预览配置',       'dashboard_analytics_config:preview', 'BUTTON', 2, 3, 1, '预览经营分析面板与卡片', 1, 0, now(), now()),
(3,  null, '数据授权',       'user_data_scope',                    'MENU',   1, 3, 1, '用户间数据可见范围授权', 1, 0, now(), now()),
(31, 3, '查看授权',       'user_data_scope:view',               'BUTTON', 2, 1, 1, '查看数据授权配置', 1, 0, now(), now()),
(32, 3, '修改授权',       'user_data_scope:update',             'BUTTON', 2, 2, 1, '保存或删除数据授权', 1, 0, now(), now()),
(4,  null, '语音识别配置',   'speech_recognition_config',          'MENU',   1, 4, 1, '语音识别服务配置', 1, 0, now(), now()),
(41, 4, '查看配置',       'speech_recognition_config:view',     'BUTTON', 2, 1, 1, '查看语音识别配置', 1, 0, now(), now()),
(42, 4, '修改配置',       'speech_recognition_config:update',   'BUTTON', 2, 2, 1, '修改语音识别配置', 1, 0, now(), now()),
(5,  null, '日报提醒配置',   'report_reminder_config',             'MENU',   1, 5, 1, '日报提醒与企业微信通知配置', 1, 0, now(), now()),
(51, 5, '查看配置',       'report_reminder_config:view',        'BUTTON', 2, 1, 1, '查看日报提醒配置与业务日历状态', 1, 0, now(), now()),
(52, 5, '修改配置',       'report_reminder_config:update',      'BUTTON', 2, 2, 1, '修改日报提醒配置、同步业务日历', 1, 0, now(), now()),
(53, 5, '测试发送',       'report_reminder_config:test',        'BUTTON', 2, 3, 1, '测试日报提醒发送', 1, 0, now(), now())
on conflict do nothing;

-- 系统参数（键名与代码中 getParamValue / getCachedParamValue 的读取一致）
insert into sys_param (param_id, param_key, param_value, param_type, is_system, description, status, is_deleted, created_at, updated_at) values
(1, 'security.captcha.enabled',            'true', 'boolean', 1, '登录是否校验图形验证码', 1, 0, now(), now()),
(2, 'security.token.access_ttl_minutes',   '30',   'number',  1, '访问令牌有效期（分钟）', 1, 0, now(), now()),
(3, 'security.token.refresh_ttl_days',     '7',    'number',  1, '刷新令牌有效期（天）', 1, 0, now(), now()),
(4, 'security.token.multi_login_enabled',  'true', 'boolean', 1, '是否允许同一账号在同一租户多处登录', 1, 0, now(), now()),
(5, 'sys.tenant.grace_period_days',        '0',    'number',  1, '租户到期后的宽限天数', 1, 0, now(), now()),
(6, 'tenant.init.default.password',        '123456', 'string', 1, '新建租户管理员的初始密码', 1, 0, now(), now()),
(7, 'tenant.init.default.menu.codes',
    'dashboard,dashboard_stats_card:view,dashboard_analytics_card:view,dashboard_analytics_config,dashboard_analytics_config:view,dashboard_analytics_config:update,dashboard_analytics_config:preview,user_data_scope,user_data_scope:view,user_data_scope:update,speech_recognition_config,speech_recognition_config:view,speech_recognition_config:update,report_reminder_config,report_reminder_config:view,report_reminder_config:update,report_reminder_config:test',
    'string', 1, '新建租户时授予租户管理员角色的权限编码（逗号分隔，不含空格）', 1, 0, now(), now())
on conflict do nothing;
