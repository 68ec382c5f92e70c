-- System tables of the np server (PostgreSQL 15 + orafce). Column names as the code spells them.
-- Safe to run again: objects are created only when missing.

-- departments (the code reads them as pub_company: deptid = companyid)
create table if not exists pub_company (
  companyid        numeric(12) primary key,
  companyname      varchar(100) not null,
  companyopcode    varchar(40),
  parentcompanyid  numeric(12),
  selfflag         numeric(1) default 1,
  usestatus        numeric(1) default 1
);

-- users = employees; webpass = MD5 of the password applied md5count times (lower-case hex)
create table if not exists pub_employee (
  employeeid     numeric(12) primary key,
  opcode         varchar(40),
  employeename   varchar(60) not null,
  deptid         numeric(12),
  usestatus      numeric(1) default 1,
  webpass        varchar(64),
  md5count       numeric(3) default 1
);

create table if not exists np_role (
  roleid    numeric(12) primary key,
  opcode    varchar(40),
  rolename  varchar(60) not null
);

-- roles granted to an employee (the first one by roleid is active after login)
create table if not exists np_employee_role (
  employeeid  numeric(12) not null,
  roleid      numeric(12) not null,
  primary key (employeeid, roleid)
);

-- ops (screens): classname = the COpframe class, or stegeneral/mdegeneral/reportgeneral/dynreport/bireport
create table if not exists np_op (
  opid        numeric(12) primary key,
  opcode      varchar(40),
  opname      varchar(100) not null,
  classname   varchar(200),
  prodname    varchar(60),
  modulename  varchar(60)
);

create sequence if not exists np_role_op_seq;
create table if not exists np_role_op (
  roleopid  numeric(12) primary key default nextval('np_role_op_seq'),
  roleid    numeric(12) not null,
  opid      numeric(12) not null,
  unique (roleid, opid)
);

-- Ap values (access points) of a role's op
create sequence if not exists np_opap_seq;
create table if not exists np_op_ap (
  apid      numeric(12) primary key default nextval('np_opap_seq'),
  roleopid  numeric(12) not null,
  apname    varchar(200) not null,
  aptype    varchar(20),
  apvalue   varchar(2000)
);

-- server commands: command -> processor class (np.server.RequestProcessorAdapter)
create table if not exists np_service (
  command     varchar(200) primary key,
  classname   varchar(200) not null,
  prodname    varchar(60),
  modulename  varchar(60)
);

create table if not exists np_param (
  paramname   varchar(100) primary key,
  paramvalue  varchar(2000)
);

create sequence if not exists np_login_log_seq;
create table if not exists np_login_log (
  seqid        numeric(15) primary key default nextval('np_login_log_seq'),
  employeeid   varchar(40),
  logintime    timestamp(0) default localtimestamp(0),
  ip           varchar(60),
  mac          varchar(200),
  loginresult  varchar(1),
  message      varchar(200)
);

create sequence if not exists np_runop_log_seq;
create table if not exists np_runop_log (
  seqid       numeric(15) primary key default nextval('np_runop_log_seq'),
  employeeid  numeric(12),
  roleid      numeric(12),
  opid        numeric(12),
  action      varchar(10),
  logtime     timestamp(0) default localtimestamp(0),
  ip          varchar(60)
);

create table if not exists np_password_policy (
  seqid         numeric(12) primary key,
  minlength     numeric(3) default 0,
  ckdigit       numeric(1) default 0,
  ckletter      numeric(1) default 0,
  ckupperlower  numeric(1) default 0,
  cksymbol      numeric(1) default 0,
  checkmode     numeric(1) default 1
);

-- system dictionaries (drop-down options): sys_ddl.keyword -> sys_ddl_dtl rows
create table if not exists sys_ddl (
  sysid    numeric(12) primary key,
  keyword  varchar(100) not null unique,
  memo     varchar(200)
);
create table if not exists sys_ddl_dtl (
  sysid    numeric(12) not null,
  ddlid    numeric(12) not null,
  ddlname  varchar(100),
  primary key (sysid, ddlid)
);

-- change points of cached data (CachechangepointManager)
create table if not exists np_changepoint (
  cachename    varchar(100) not null,
  keyvalue     varchar(200) not null,
  changepoint  bigint not null,
  primary key (cachename, keyvalue)
);

-- a user's favourite ops ("我的功能")
create sequence if not exists np_my_op_seq;
create table if not exists np_my_op (
  seqid       numeric(15) primary key default nextval('np_my_op_seq'),
  employeeid  numeric(12) not null,
  opid        numeric(12) not null,
  unique (employeeid, opid)
);

-- the rules configured on a screen (Ruleenginee), by rule-type name
create sequence if not exists np_op_rule_seq;
create table if not exists np_op_rule (
  ruleid    numeric(12) primary key default nextval('np_op_rule_seq'),
  opid      numeric(12) not null,
  ruletype  varchar(100) not null,
  expr      varchar(4000)
);

-- the lookups (hov) that can be chosen in a screen's design (SelecthovHov)
create table if not exists np_hov (
  hovname    varchar(200) primary key,
  classname  varchar(200) not null
);

-- the run-op log as the log screen shows it (Runoplog_ste)
create or replace view np_runop_log_v as
  select l.seqid, l.employeeid, e.employeename, l.roleid, l.opid, o.opname, l.action, l.logtime, l.ip
    from np_runop_log l left join pub_employee e on e.employeeid = l.employeeid
         left join np_op o on o.opid = l.opid;

-- ==== area shared: tables several areas read (pub_goods, pub_customer) ====
create table if not exists pub_goods (
  goodsid    numeric(12) primary key,
  opcode     varchar(40),
  goodsname  varchar(200),
  goodstype  varchar(100),
  prodarea   varchar(200)
);

create table if not exists pub_customer (
  customid      numeric(12) primary key,
  customopcode  varchar(40),
  customname    varchar(200)
);
-- ==== end shared ====

-- ==== area framework: screen framework (issue: Screen framework faults) ====
-- ==== end framework ====

-- ==== area mainwin: main window and generic screen parts ====
-- ==== end mainwin ====

-- ==== area bgtask: background tasks and load test ====
-- ==== end bgtask ====

-- ==== area efiles: electronic archive and file transfer ====
-- ==== end efiles ====

-- ==== area messages: messages and push list ====
-- ==== end messages ====

-- ==== area rptcenter: report centre and report data models ====
-- ==== end rptcenter ====

-- ==== area databridge: data bridge ====
-- ==== end databridge ====

-- ==== area qf: quick approval and workflow viewer ====
-- flows of an op (qf.common.Qf and its parts; qf.server.QfdbFactory stores them)
create sequence if not exists np_qf_seq;
create table if not exists np_qf (
  pid                    numeric(12) primary key default nextval('np_qf_seq'),
  opid                   numeric(12) not null,
  pname                  varchar(100),
  usestatus              varchar(1) default '1',
  autostart              varchar(1) default '0',
  failtreatetype         varchar(20),
  failtreate             varchar(2000),
  successtreatetype      varchar(20),
  successtreate          varchar(2000),
  sndmsgflag             varchar(1),
  sndmsgcolname          varchar(60),
  deptidcolname          varchar(60),
  dbtablename            varchar(60),
  entryid                numeric(12),
  rollbackapprovewheres  varchar(2000)
);
create sequence if not exists np_qf_node_seq;
create table if not exists np_qf_node (
  nodeid     numeric(12) primary key default nextval('np_qf_node_seq'),
  pid        numeric(12) not null,
  opid       numeric(12),
  levelid    numeric(4) not null,
  entrycond  varchar(2000),
  entrydesc  varchar(2000),
  useflag    varchar(1) default '1'
);
create sequence if not exists np_qf_action_seq;
create table if not exists np_qf_action (
  actionid       numeric(12) primary key default nextval('np_qf_action_seq'),
  nodeid         numeric(12) not null,
  pid            numeric(12),
  opid           numeric(12),
  actionname     varchar(20) not null,
  actionuseflag  varchar(1),
  hotkey         varchar(20),
  hotkeycontrol  varchar(20)
);
-- authtype 1: employee, 2: role
create sequence if not exists np_qf_node_auth_seq;
create table if not exists np_qf_node_auth (
  authid      numeric(12) primary key default nextval('np_qf_node_auth_seq'),
  nodeid      numeric(12) not null,
  pid         numeric(12),
  opid        numeric(12),
  authtype    varchar(1),
  roleid      numeric(12),
  employeeid  numeric(12)
);
create or replace view np_qf_node_auth_v as
  select a.authid, a.nodeid, a.pid, a.opid, a.authtype, a.roleid, r.rolename, a.employeeid, e.employeename
    from np_qf_node_auth a left join np_role r on r.roleid = a.roleid
         left join pub_employee e on e.employeeid = a.employeeid;
create sequence if not exists np_qf_data_seq;
create table if not exists np_qf_data (
  dataid        numeric(12) primary key default nextval('np_qf_data_seq'),
  pid           numeric(12) not null,
  opid          numeric(12),
  dataitemname  varchar(100),
  sql           varchar(4000)
);
create sequence if not exists np_qf_disable_action_seq;
create table if not exists np_qf_disable_action (
  seqid    varchar(20) primary key,
  pid      numeric(12) not null,
  command  varchar(200)
);

-- running flows (qf.server.QfProcessor): one instance per document and flow; statusflag 0 triggered,
-- 1 running, 2 ended; qfusestatus 1 waiting, 2 passed or no approval needed, 3 refused, 5 returned
-- (may be sent again). A step without actionname is the node the instance waits at.
create sequence if not exists np_qf_instance_seq;
create table if not exists np_qf_instance (
  instid       numeric(15) primary key default nextval('np_qf_instance_seq'),
  pid          numeric(12) not null,
  opid         numeric(12) not null,
  docid        varchar(40) not null,
  deptid       numeric(12),
  dbtablename  varchar(60),
  nodeid       numeric(12),
  nextlevel    numeric(4) default 0,
  statusflag   varchar(1),
  qfusestatus  varchar(1),
  qfmemo       varchar(200),
  entrydesc    varchar(2000),
  employeeid   numeric(12),
  credate      timestamp(0) default localtimestamp(0)
);
create sequence if not exists np_qf_instance_dtl_seq;
create table if not exists np_qf_instance_dtl (
  instdtlid   numeric(15) primary key default nextval('np_qf_instance_dtl_seq'),
  instid      numeric(15) not null,
  nodeid      numeric(12),
  levelid     numeric(4),
  entrydesc   varchar(2000),
  credate     timestamp(0) default localtimestamp(0),
  actionname  varchar(20),
  actionmemo  varchar(2000),
  employeeid  numeric(12),
  actiontime  timestamp(0)
);
-- the inbox: one row per right of the node an instance waits at
create or replace view np_qf_instance_wait_v as
  select i.instid, d.instdtlid, i.pid, i.opid, i.docid, d.nodeid, d.levelid, q.pname, o.opname, d.credate,
         d.entrydesc, i.deptid, c.companyname as deptname, a.employeeid, a.roleid
    from np_qf_instance i join np_qf_instance_dtl d on d.instid = i.instid and d.actionname is null
         join np_qf q on q.pid = i.pid join np_qf_node_auth a on a.nodeid = d.nodeid
         left join np_op o on o.opid = i.opid left join pub_company c on c.companyid = i.deptid
   where i.statusflag = '1';
create or replace view np_qf_instance_v as
  select i.instid, i.pid, q.pname, i.opid, o.opname, i.docid, i.deptid, c.companyname as deptname, i.statusflag,
         i.qfusestatus, i.qfmemo, i.nextlevel, i.entrydesc, i.credate, i.employeeid, e.employeename
    from np_qf_instance i left join np_qf q on q.pid = i.pid left join np_op o on o.opid = i.opid
         left join pub_company c on c.companyid = i.deptid left join pub_employee e on e.employeeid = i.employeeid;
create or replace view np_qf_instance_dtl_v as
  select d.instdtlid, d.instid, d.nodeid, d.levelid, d.entrydesc, d.credate, d.actionname, d.actionmemo,
         d.employeeid, e.employeename, d.actiontime
    from np_qf_instance_dtl d left join pub_employee e on e.employeeid = d.employeeid;

-- accounting units (核算单元) a flow may be bound to: the departments of pub_company
create or replace view pub_entry_v as
  select c.companyid as entryid, c.companyname as entryname, c.companyopcode as entrycompanyopcode,
         c.companyopcode as entrycompanypinyin, c.companyname as entrycompanyname, c.companyname as legalentryname,
         c.companyid as entrycompanyid, c.companyid as legalentryid, c.usestatus
    from pub_company c;

-- test documents of ops 1047 (fee) and 1048 (sales)
create sequence if not exists test_fee_doc_seq;
create table if not exists test_fee_doc (
  docid     numeric(12) primary key,
  deptid    numeric(12),
  amount    numeric(16,2),
  memo      varchar(200),
  credate   timestamp(0) default localtimestamp(0)
);
create sequence if not exists test_sa_doc_seq;
create table if not exists test_sa_doc (
  said      numeric(12) primary key,
  deptid    numeric(12),
  customer  varchar(100),
  total     numeric(16,2),
  credate   timestamp(0) default localtimestamp(0)
);
create sequence if not exists test_sa_dtl_seq;
create table if not exists test_sa_dtl (
  sadtlid   numeric(12) primary key,
  said      numeric(12) not null,
  goodsname varchar(100),
  qty       numeric(16,2),
  amount    numeric(16,2)
);

-- workflow instances (npworkflow.client.Wf_instance_qry_hov), by the table and key of the document
create sequence if not exists np_wf_node_instance_seq;
create table if not exists np_wf_node_instance (
  wfnodeinstanceid  numeric(15) primary key default nextval('np_wf_node_instance_seq'),
  tablename         varchar(60) not null,
  docid             varchar(40) not null,
  nodename          varchar(100),
  employeeid        numeric(12),
  status            varchar(20),
  memo              varchar(2000),
  credate           timestamp(0) default localtimestamp(0)
);
create or replace view np_wf_instance_qry_v as
  select w.wfnodeinstanceid, w.tablename, w.docid, w.nodename, w.employeeid, e.employeename,
         w.status, w.memo, w.credate
    from np_wf_node_instance w left join pub_employee e on e.employeeid = w.employeeid;
-- ==== end qf ====

-- ==== area classx: classification and zx screens ====
-- classification of goods and customers: class types, classes (tree by parentclassid), members, auto conditions
create table if not exists pub_goods_classtype (
  classtypeid  numeric(12) primary key,
  classtype    varchar(100),
  innertype    varchar(10),
  usestatus    numeric(1) default 1,
  inputmanid   numeric(12),
  credate      timestamp(0)
);
create sequence if not exists pub_goods_class_seq;
create table if not exists pub_goods_class (
  classid        numeric(12) primary key,
  classtypeid    numeric(12) not null,
  classno        varchar(100),
  classname      varchar(100),
  leafflag       numeric(1),
  parentclassid  numeric(12),
  inputmanid     numeric(12),
  credate        timestamp(0)
);
create table if not exists pub_goods_class_dtl (
  classid      numeric(12) not null,
  classtypeid  numeric(12) not null,
  goodsid      numeric(12) not null,
  primary key (classtypeid, goodsid)
);
create sequence if not exists pub_goods_class_autocond_seq;
create table if not exists pub_goods_class_autocond (
  seqid       numeric(12) primary key,
  classid     numeric(12) not null,
  autowheres  varchar(4000)
);

create table if not exists pub_custom_classtype (
  classtypeid  numeric(12) primary key,
  classtype    varchar(100),
  innertype    varchar(10),
  usestatus    numeric(1) default 1,
  inputmanid   numeric(12),
  credate      timestamp(0)
);
create sequence if not exists pub_custom_class_seq;
create table if not exists pub_custom_class (
  classid        numeric(12) primary key,
  classtypeid    numeric(12) not null,
  classno        varchar(100),
  classname      varchar(100),
  leafflag       numeric(1),
  parentclassid  numeric(12),
  inputmanid     numeric(12),
  credate        timestamp(0)
);
create table if not exists pub_custom_class_dtl (
  classid      numeric(12) not null,
  classtypeid  numeric(12) not null,
  customid     numeric(12) not null,
  primary key (classtypeid, customid)
);
create sequence if not exists pub_custom_class_autocond_seq;
create table if not exists pub_custom_class_autocond (
  seqid       numeric(12) primary key,
  classid     numeric(12) not null,
  autowheres  varchar(4000)
);

-- class types a role may not pick (PubgoodsclassHov, AssignGoodsclassDlg)
create table if not exists pub_role_goods_classtype (
  roleid       numeric(12) not null,
  classtypeid  numeric(12) not null,
  primary key (roleid, classtypeid)
);
-- ==== end classx ====

-- ==== area dbmon: database monitoring screens ====
-- ==== end dbmon ====

-- ==== area svradmin: server administration screens ====
-- ==== end svradmin ====

-- ==== area printing: printing ====
-- ==== end printing ====

-- ==== area others: web UI, JSON client, free pages, benchmark and demos ====
-- ==== end others ====
