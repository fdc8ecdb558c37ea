-- CRM 初始数据。每次启动在 garmeria-data.sql 之后执行，已存在的行保持不变（on conflict do nothing）。

-- 字典
-- 商机页面（OpportunityService）读取的字典类型
insert into sys_dict_type (dict_type_id, type_code, type_name, remark, tenant_id, status, is_deleted, created_at, updated_at) values
(1101, 'opportunity_stage',      '商机阶段', '商机项目阶段',         0, 1, 0, now(), now()),
(1102, 'opportunity_operator',   '运作方',   '商机运作方',           0, 1, 0, now(), now()),
(1103, 'opportunity_type',       '建设类型', '商机建设类型',         0, 1, 0, now(), now()),
(1104, 'opportunity_confidence', '把握度',   '商机赢单把握度 A/B/C', 0, 1, 0, now(), now()),
(1105, 'sys_is',                 '是否',     '是/否',                0, 1, 0, now(), now())
on conflict do nothing;

insert into sys_dict_item (dict_item_id, type_code, item_label, item_value, sort_order, tenant_id, status, is_deleted, created_at, updated_at) values
(110101, 'opportunity_stage',      '初步接触',       'initial_contact',      1, 0, 1, 0, now(), now()),
(110102, 'opportunity_stage',      '方案交流',       'solution_discussion',  2, 0, 1, 0, now(), now()),
(110103, 'opportunity_stage',      '招投标',         'bidding',              3, 0, 1, 0, now(), now()),
(110104, 'opportunity_stage',      '商务谈判',       'business_negotiation', 4, 0, 1, 0, now(), now()),
(110105, 'opportunity_stage',      '赢单',           'won',                  5, 0, 1, 0, now(), now()),
(110106, 'opportunity_stage',      '输单',           'lost',                 6, 0, 1, 0, now(), now()),
(110201, 'opportunity_operator',   '厂家运作',       'vendor',               1, 0, 1, 0, now(), now()),
(110202, 'opportunity_operator',   '渠道运作',       'channel',              2, 0, 1, 0, now(), now()),
(110203, 'opportunity_operator',   '联合运作',       'joint',                3, 0, 1, 0, now(), now()),
(110301, 'opportunity_type',       '新建',           'new',                  1, 0, 1, 0, now(), now()),
(110302, 'opportunity_type',       '扩容',           'expansion',            2, 0, 1, 0, now(), now()),
(110303, 'opportunity_type',       '替换',           'replacement',          3, 0, 1, 0, now(), now()),
(110401, 'opportunity_confidence', 'A（80%及以上）', 'A',                    1, 0, 1, 0, now(), now()),
(110402, 'opportunity_confidence', 'B（60%-80%）',   'B',                    2, 0, 1, 0, now(), now()),
(110403, 'opportunity_confidence', 'C（60%以下）',   'C',                    3, 0, 1, 0, now(), now()),
(110501, 'sys_is',                 '是',             'true',                 1, 0, 1, 0, now(), now()),
(110502, 'sys_is',                 '否',             'false',                2, 0, 1, 0, now(), now())
on conflict do nothing;

-- 地区
-- 省级行政区（level 1），商机项目地与业绩归属地选项
insert into cnarea (id, level, parent_code, area_code, name, short_name) values
(110000, 1, '0', '110000', '北京市',             '北京'),
(120000, 1, '0', '120000', '天津市',             '天津'),
(130000, 1, '0', '130000', '河北省',             '河北'),
(140000, 1, '0', '140000', '山西省',             '山西'),
(150000, 1, '0', '150000', '内蒙古自治区',       '内蒙古'),
(210000, 1, '0', '210000', '辽宁省',             '辽宁'),
(220000, 1, '0', '220000', '吉林省',             '吉林'),
(230000, 1, '0', '230000', '黑龙江省',           '黑龙江'),
(310000, 1, '0', '310000', '上海市',             '上海'),
(320000, 1, '0', '320000', '江苏省',             '江苏'),
(330000, 1, '0', '330000', '浙江省',             '浙江'),
(340000, 1, '0', '340000', '安徽省',             '安徽'),
(350000, 1, '0', '350000', '福建省',             '福建'),
(360000, 1, '0', '360000', '江西省',             '江西'),
(370000, 1, '0', '370000', '山东省',             '山东'),
(410000, 1, '0', '410000', '河南省',             '河南'),
(420000, 1, '0', '420000', '湖北省',             '湖北'),
(430000, 1, '0', '430000', '湖南省',             '湖南'),
(440000, 1, '0', '440000', '广东省',             '广东'),
(450000, 1, '0', '450000', '广西壮族自治区',     '广西'),
(460000, 1, '0', '460000', '海南省',             '海南'),
(500000, 1, '0', '500000', '重庆市',             '重庆'),
(510000, 1, '0', '510000', '四川省',             '四川'),
(520000, 1, '0', '520000', '贵州省',             '贵州'),
(530000, 1, '0', '530000', '云南省',             '云南'),
(540000, 1, '0', '540000', '西藏自治区',         '西藏'),
(610000, 1, '0', '610000', '陕西省',             '陕西'),
(620000, 1, '0', '620000', '甘肃省',             '甘肃'),
(630000, 1, '0', '630000', '青海省',             '青海'),
(640000, 1, '0', '640000', '宁夏回族自治区',     '宁夏'),
(650000, 1, '0', '650000', '新疆维吾尔自治区',   '新疆'),
(710000, 1, '0', '710000', '台湾省',             '台湾'),
(810000, 1, '0', '810000', '香港特别行政区',     '香港'),
(820000, 1, '0', '820000', '澳门特别行政区',     '澳门')
on conflict do nothing;
