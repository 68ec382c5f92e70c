-- Rows the server needs to run. Safe to run again (existing rows are kept).
-- Administrator: user id 0 (opcode admin), password admin; webpass = md5('admin'), md5count 1.

insert into pub_company(companyid,companyname,companyopcode,parentcompanyid,selfflag)
  values (1,'总部','ZB',null,1) on conflict do nothing;
insert into pub_employee(employeeid,opcode,employeename,deptid,usestatus,webpass,md5count)
  values (0,'admin','系统管理员',1,1,md5('admin'),1) on conflict do nothing;
insert into np_role(roleid,opcode,rolename) values (1,'ADMIN','系统管理员') on conflict do nothing;
insert into np_employee_role(employeeid,roleid) values (0,1) on conflict do nothing;

insert into np_param(paramname,paramvalue) values ('图片大小限制','0') on conflict do nothing;
insert into np_password_policy(seqid,minlength,ckdigit,ckletter,ckupperlower,cksymbol,checkmode)
  values (1,0,0,0,0,0,1) on conflict do nothing;

-- system screens and the administrator's right to them
insert into np_op(opid,opcode,opname,classname,prodname,modulename) values
  (901,'NPSERVICE','np服务','com.callebex.npclient.util.Npservice_frame','np','系统管理'),
  (902,'PWDPOLICY','密码策略','com.callebex.npclient.system.Passwordpolicy_frame','np','系统管理'),
  (903,'LOGINLOG','登录日志','com.callebex.npclient.system.Passwordlog_frame','np','系统管理')
  on conflict do nothing;
insert into np_role_op(roleid,opid) select 1,opid from np_op where opid in (901,902,903) on conflict do nothing;

-- server commands -> processors
insert into np_service(command,classname,prodname,modulename) values
  ('ping','com.callebex.np.server.process.Pingprocessor','np','系统'),
  ('npclient:login','com.callebex.np.server.process.Loginprocessor','np','系统'),
  ('npclient:logout','com.callebex.np.server.process.Loginprocessor','np','系统'),
  ('npclient:setroleid','com.callebex.np.server.process.Loginprocessor','np','系统'),
  ('npclient:unlockscreencheckpassword','com.callebex.np.server.process.Loginprocessor','np','系统'),
  ('select','com.callebex.np.server.process.Selectprocessor','np','系统'),
  ('np:复合命令','com.callebex.np.server.process.Multicommandprocessor','np','系统'),
  ('np:大数据量查询','com.callebex.np.server.process.Largeselectprocessor','np','系统'),
  ('np:大数据量查询状态','com.callebex.np.server.process.Largeselectprocessor','np','系统'),
  ('np:大数据量查询结束','com.callebex.np.server.process.Largeselectprocessor','np','系统'),
  ('npclient.查询changepoint','com.callebex.np.server.process.Changepointprocessor','np','系统'),
  ('查询系统选项字典','com.callebex.np.server.process.Sysddlprocessor','np','系统'),
  ('np:保存授权属性','com.callebex.np.server.process.Opapprocessor','np','系统'),
  ('通用服务器表字段修改','com.callebex.np.server.process.Updatefieldprocessor','np','系统'),
  ('np.runoplog.运行功能','com.callebex.np.server.process.Runoplogprocessor','np','系统'),
  ('np.runoplog.关闭功能','com.callebex.np.server.process.Runoplogprocessor','np','系统'),
  ('nptest:sleep','com.callebex.np.server.process.Testsleepprocessor','np','系统'),
  ('npclient:查询我的功能','com.callebex.np.server.process.Myopprocessor','np','系统'),
  ('npclient:添加我的功能','com.callebex.np.server.process.Myopprocessor','np','系统'),
  ('npclient:删除我的功能','com.callebex.np.server.process.Myopprocessor','np','系统'),
  ('npserver:queryasync','com.callebex.np.server.RequestProcessorAsynAdapter','np','系统'),
  ('npserver:downloadrespfile','com.callebex.np.server.RequestProcessorAsynAdapter','np','系统'),
  ('npclient.保存密码策略','com.callebex.np.server.process.Passwordpolicy_dbprocess','np','系统'),
  ('com.callebex.npclient.util.Npservice_ste.保存npservice','com.callebex.np.server.process.Npservice_dbprocess','np','系统')
  on conflict do nothing;
-- the screens of the tree as ops (np_op), all granted to the administrator's role
insert into np_op(opid,opcode,opname,classname,prodname,modulename) values
  (47,'OP47','后台任务运行日志','com.callebex.bgtask.client.inst_log.NP_task_instance_log_frame','np','后台任务'),
  (80,'OP80','数据桥编辑器','com.callebex.npserver.databridge.DatabridgeFrame','np','数据桥'),
  (81,'OP81','数据桥方案管理','com.callebex.npserver.databridge.DatabridgeuploadFrame','np','数据桥'),
  (91,'OP91','select sql语句辅助输入','com.callebex.npserver.databridge.rptdatamodel.setup.SelectsqlhelperFrm','np','数据桥'),
  (110,'OP110','压力测试脚本','com.callebex.npclient.presstest.ScripteditFrm','np','压力测试'),
  (150,'OP150','下载镜像管理','com.callebex.npclient.mirror.Downloadmirror_frame','np','系统管理'),
  (904,'OP904','查询运行功能日志','com.callebex.npclient.updatelog.Runoplog_frm','np','系统管理'),
  (1001,'OP1001','后台任务管理','com.callebex.bgtask.client.mag_engine.BgtaskManagerFrame','np','后台任务'),
  (1004,'OP1004','客户','com.callebex.np.demo.ste.Pub_customer_frame','np','基础资料'),
  (1005,'OP1005','可执行服务列表','com.callebex.bgtask.client.reg_service.RegistService_frame','np','后台任务'),
  (1006,'OP1006','电子档案','com.callebex.efiles.browser.BrowserFrame','np','电子档案'),
  (1007,'OP1007','商品','com.callebex.np.demo.ste.Pub_goods_frame','np','基础资料'),
  (1051,'OP1051','目录授权','com.callebex.efiles.dirauth.Dirauth_frame','np','电子档案'),
  (1008,'OP1008','文件授权','com.callebex.efiles.fileauth.Fileauth_frame','np','电子档案'),
  (1009,'OP1009','附件图片打印','com.callebex.efiles.opefiles.Opefileprint_frame','np','电子档案'),
  (1010,'OP1010','功能电子档案设置','com.callebex.efiles.opefiles.Opefiles_frame','np','电子档案'),
  (1011,'OP1011','参数设置','com.callebex.efiles.paramsetup.Paramsetup_frame','np','电子档案'),
  (1012,'OP1012','测试T_SA_DOC','com.callebex.npclient.benchmark.Tsadoc_frame','np','基准测试'),
  (1013,'OP1013','MDE性能T_SA_DOC_DTL','com.callebex.npclient.benchmark.Tsadocdtl_frame','np','基准测试'),
  (1014,'OP1014','客户分类','com.callebex.npclient.classx.PubcustomclassFrame','np','分类'),
  (1015,'OP1015','货品分类','com.callebex.npclient.classx.PubgoodsclassFrame','np','分类'),
  (1016,'OP1016','事务监控','com.callebex.npclient.dbcpmonitor.DbcptranmonFrm','np','系统管理'),
  (1017,'OP1017','网络监控','com.callebex.npclient.netmoni.NetmoniFrame','np','系统管理'),
  (1018,'OP1018','压力测试','com.callebex.npclient.presstest.PresstestRunFrame','np','压力测试'),
  (1019,'OP1019','数据库锁库阻塞会话','com.callebex.npclient.querylock.QuerylockFrame','np','系统管理'),
  (1020,'OP1020','外键锁表检查','com.callebex.npclient.scanlock.ScanlockFrame','np','系统管理'),
  (1021,'OP1021','系统性能检查','com.callebex.npclient.sysperfchk.SysperformFrame','np','系统管理'),
  (1022,'OP1022','视频参数','com.callebex.npclient.video.VideoparamFrame','np','系统管理'),
  (1023,'OP1023','等待事件','com.callebex.npclient.waitevent.WaiteventFrame','np','系统管理'),
  (1024,'OP1024','历史等待事件','com.callebex.npclient.waiteventhis.HiswaiteventFrame','np','系统管理'),
  (1025,'OP1025','WORD文档建数据库表','com.callebex.npclient.word2db.Word2DBFrame','np','系统管理'),
  (1026,'OP1026','集群服务器主机管理','com.callebex.npserver.cluster.setup.Clusterhost_frame','np','集群'),
  (1027,'OP1027','集群日志','com.callebex.npserver.cluster.setup.Clusterlog_frame','np','集群'),
  (1028,'OP1028','集群服务器运行管理','com.callebex.npserver.cluster.setup.Hostrun_frame','np','集群'),
  (1029,'OP1029','设置当前主机','com.callebex.npserver.cluster.setup.Setcurrent_frame','np','集群'),
  (1030,'OP1030','数据源','com.callebex.npserver.databridge.datasource.DatasourceSetupfrm','np','数据桥'),
  (1031,'OP1031','报表数据模型','com.callebex.npserver.databridge.rptdatamodel.setup.DatabridgeRptFrm','np','数据桥'),
  (1032,'OP1032','扩展连接池','com.callebex.npserver.databridge.setup.ConnectpoolsetupFrm','np','数据桥'),
  (1033,'OP1033','数据桥监控配置','com.callebex.npserver.databridge.setup.DatabridgemonitorcfgFrm','np','数据桥'),
  (1034,'OP1034','全局数据源','com.callebex.npserver.databridge.setup.DatasourcesetupFrame','np','数据桥'),
  (1035,'OP1035','监控服务器','com.callebex.npserver.databridge.setup.MonitorServerCtlFrm','np','数据桥'),
  (1036,'OP1036','管理消息','com.callebex.npserver.message.client.AdminMsg_frame','np','消息'),
  (1037,'OP1037','已发送信息','com.callebex.npserver.message.client.MessageSend_frame','np','消息'),
  (1038,'OP1038','发送消息','com.callebex.npserver.message.client.SendMsg_frame','np','消息'),
  (1039,'OP1039','人员组管理','com.callebex.npserver.message.client.UserGroup_frame','np','消息'),
  (1040,'OP1040','推送设置日志查询','com.callebex.npserver.pushplat.client.Pushactionlog_frame','np','推送平台'),
  (1042,'OP1042','报表中心','com.callebex.npserver.rptcenter.setup.RptcentFrame','np','报表中心'),
  (1045,'OP1045','快速审批中心','com.callebex.qf.approve.Instwait_frame','np','快速审批'),
  (1047,'OP1047','测试qf费用申请','com.callebex.qf.testsa.Feedoc_frame','np','快速审批'),
  (1048,'OP1048','测试销售发货','com.callebex.qf.testsa.Sadoc_frame','np','快速审批'),
  (1049,'OP1049','查询快速审批进度','com.callebex.qf.viewqf.Viewqf_frame','np','快速审批'),
  (10001,'OP10001','销售明细分析','com.callebex.npclient.dataparse.SadtlqueryFrm','np','数据分析')
  on conflict do nothing;
insert into np_role_op(roleid,opid) select 1,opid from np_op on conflict do nothing;

-- the processors of the other areas
insert into np_service(command,classname,prodname,modulename) values
  ('nptask:保存定时任务实例日志','com.callebex.bgtask.client.inst_log.NP_task_instance_log_dbprocess','np','bgtask'),
  ('nptask:保存定时任务实例','com.callebex.bgtask.client.mag_engine.instance.NP_task_instance_dbprocess','np','bgtask'),
  ('nptask:保存定时任务服务实际入口参数','com.callebex.bgtask.client.mag_engine.param.NP_task_service_realparam_dbprocess','np','bgtask'),
  ('nptask:根据服务创建实际参数表数据','com.callebex.bgtask.client.mag_engine.task.GenServiceRealParams','np','bgtask'),
  ('nptask:保存定时任务','com.callebex.bgtask.client.mag_engine.task.NP_task_dbprocess','np','bgtask'),
  ('nptask:自动生成服务参数细单','com.callebex.bgtask.client.reg_service.GenServiceDetailsProcessor','np','bgtask'),
  ('nptask:保存可执行服务列表','com.callebex.bgtask.client.reg_service.RegistService_dbprocess','np','bgtask'),
  ('nptask:服务JAR管理','com.callebex.bgtask.client.reg_service.ServiceJarManageProcessor','np','bgtask'),
  ('nptask:控制后台定时任务命令','com.callebex.bgtask.server.engine.BgtaskMangerProcessor','np','bgtask'),
  ('com.callebex.efiles.dirauth.Dirauth_ste.npserver.efiles.保存目录授权','com.callebex.efiles.dirauth.Dirauth_dbprocess','np','efiles'),
  ('com.callebex.efiles.fileauth.Fileauth_ste.保存文件授权','com.callebex.efiles.fileauth.Fileauth_dbprocess','np','efiles'),
  ('com.callebex.efiles.opefiles.Opefiles_ste.保存功能电子档案设置','com.callebex.efiles.opefiles.Opefiles_dbprocess','np','efiles'),
  ('com.callebex.efiles.paramsetup.Paramsetup_ste.保存参数','com.callebex.efiles.paramsetup.Paramsetup_dbprocess','np','efiles'),
  ('t_sa_doc_dtl.save','com.callebex.npclient.benchmark.Tsadocdtl_dbprocess','np','npclient'),
  ('Downloadmirror_ste.保存镜像','com.callebex.npclient.mirror.Downloadmirror_dbprocess','np','npclient'),
  ('npserver.检查外键锁表','com.callebex.npclient.scanlock.ScanfklockDbprocessor','np','npclient'),
  ('com.callebex.npclient.video.保存参数','com.callebex.npclient.video.VideoparamDbprocessor','np','npclient'),
  ('clustercmd.保存服务器主机','com.callebex.npserver.cluster.setup.Clusterhost_dbprocess','np','npserver'),
  ('npserver:datasource','com.callebex.npserver.databridge.datasource.DatasourceDbprocessor','np','npserver'),
  ('npserver:保存数据源设置','com.callebex.npserver.databridge.datasource.DatasourceDbprocessor','np','npserver'),
  ('npserver:保存全局数据源','com.callebex.npserver.databridge.datasource.DatasourceDbprocessor','np','npserver'),
  ('npserver:查询全局数据源','com.callebex.npserver.databridge.datasource.DatasourceDbprocessor','np','npserver'),
  ('databridgerpt:列数据桥报表提取清单','com.callebex.npserver.databridge.rptdatamodel.DatabridgeRptProcessor','np','npserver'),
  ('databridgerpt:上传数据桥报表提取','com.callebex.npserver.databridge.rptdatamodel.DatabridgeRptProcessor','np','npserver'),
  ('databridgerpt:下载数据桥报表提取','com.callebex.npserver.databridge.rptdatamodel.DatabridgeRptProcessor','np','npserver'),
  ('databridgerpt:删除数据桥报表提取','com.callebex.npserver.databridge.rptdatamodel.DatabridgeRptProcessor','np','npserver'),
  ('com.callebex.npserver.pushplat.client.Pushactionlog_ste.xxx','com.callebex.npserver.pushplat.client.Pushactionlog_dbprocess','np','npserver'),
  ('rptcent:下载报表清单','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:新建目录','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:目录改名','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:删除目录','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:移动目录','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:上传报表文件','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:下载报表文件','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:保存报表授权','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:保存目录授权','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:移动目录中的报表','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:报表改名','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:删除报表','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcent:保存报表样式授权','com.callebex.npserver.rptcenter.server.RptcentProcessor','np','npserver'),
  ('rptcentop:样式清单','com.callebex.npserver.rptcenter.server.RptcentopProcessor','np','npserver'),
  ('rptcentop:上传样式文件','com.callebex.npserver.rptcenter.server.RptcentopProcessor','np','npserver'),
  ('rptcentop:保存样式授权','com.callebex.npserver.rptcenter.server.RptcentopProcessor','np','npserver'),
  ('rptcentop:删除样式','com.callebex.npserver.rptcenter.server.RptcentopProcessor','np','npserver'),
  ('测试Feedoc_ste.保存','com.callebex.qf.testsa.Feedoc_dbprocess','np','qf'),
  ('Sadoc_mde.保存测试销售发货','com.callebex.qf.testsa.Sadoc_dbprocess','np','qf')
  on conflict do nothing;

-- ==== area shared: tables several areas read (pub_goods, pub_customer) ====
-- ==== end shared ====

-- ==== area framework: screen framework ====
-- the entity screens of ops 1007 商品 and 1004 客户
insert into np_service(command,classname,prodname,modulename) values
  ('pub_goods.保存','com.callebex.np.demo.ste.Pub_goods_dbprocess','np','demo'),
  ('pub_customer.保存','com.callebex.np.demo.ste.Pub_customer_dbprocess','np','demo')
  on conflict do nothing;
-- ==== end framework ====

-- ==== area mainwin: main window and generic screen parts ====
-- the rule setup of a screen (界面设置, Oprule_ste)
insert into np_service(command,classname,prodname,modulename) values
  ('np:保存功能规则','com.callebex.np.server.process.Oprule_dbprocess','np','系统')
  on conflict do nothing;
-- the root of the department tree (DeptTree starts at companyid=0)
insert into pub_company(companyid,companyname,companyopcode,parentcompanyid,selfflag)
  values (0,'公司','ROOT',null,1) on conflict do nothing;
update pub_company set parentcompanyid=0 where companyid=1 and parentcompanyid is null;
-- sales detail rows of op 10001 销售明细分析 (SadtlquerySte); a view here because schema.sql creates
-- the sales document tables (area others) after this area
create or replace view bms_sa_dtlqry_v as
  select d.rsaid, d.docno, d.customname, d.credate, t.rsadtlid, t.goodsname, t.goodsqty, t.price, t.total
    from t_sa_doc d join t_sa_dtl t on t.rsaid = d.rsaid;
-- ==== end mainwin ====

-- ==== area bgtask: background tasks and load test ====
-- ==== end bgtask ====

-- ==== area efiles: electronic archive and file transfer ====
insert into np_service(command,classname,prodname,modulename) values
  ('npserver.efiles.新建目录','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.efiles.删除目录','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.efiles.移动目录','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.efiles.删除文件','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.efiles.订阅目录','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.efiles.重建索引','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.efiles.搜索文件','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.efiles.上传文件','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.efiles.重算文件数量','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.efiles.保存图片大小限制','com.callebex.efiles.server.EfilesProcessor','np','efiles'),
  ('npserver.unifile.查询文件','com.callebex.p2p.UnifileProcessor','np','p2p'),
  ('npserver.unifile.下载文件','com.callebex.p2p.UnifileProcessor','np','p2p'),
  ('npserver.unifile.上传文件','com.callebex.p2p.UnifileProcessor','np','p2p'),
  ('npserver.unifile.删除文件','com.callebex.p2p.UnifileProcessor','np','p2p'),
  ('npclient:downloadmodules','com.callebex.npclient.download.DownloadmoduleProcessor','np','npclient'),
  ('npclient:downloadlaunchers','com.callebex.npclient.download.DownloadmoduleProcessor','np','npclient'),
  ('npclient.查询镜像','com.callebex.npclient.mirror.MirrorqueryProcessor','np','npclient')
  on conflict do nothing;
-- ==== end efiles ====

-- ==== area messages: messages and push list ====
-- the inbox: op 19 (the new-message tooltip) and op 38 (a line of 我的消息)
insert into np_op(opid,opcode,opname,classname,prodname,modulename) values
  (19,'OP19','消息管理','com.callebex.npserver.message.client.MessageReceived_frame','np','消息'),
  (38,'OP38','我的消息','com.callebex.npserver.message.client.MessageReceived_frame','np','消息')
  on conflict do nothing;
insert into np_role_op(roleid,opid) values (1,19),(1,38) on conflict do nothing;

insert into np_service(command,classname,prodname,modulename) values
  ('npmessage.消息管理','com.callebex.npserver.message.server.Messageprocessor','np','消息'),
  ('npmessage.发送消息','com.callebex.npserver.message.server.Sendmsg_dbprocess','np','消息'),
  ('npmessage.已发送消息','com.callebex.npserver.message.server.Messagesend_dbprocess','np','消息'),
  ('npmessage.管理消息','com.callebex.npserver.message.server.Adminmsg_dbprocess','np','消息'),
  ('npmessage.人员组管理','com.callebex.npserver.message.server.Usergroup_dbprocess','np','消息'),
  ('com.callebex.npserver.message.client.MessageReceived_ste.消息管理','com.callebex.npserver.message.server.Messagereceived_dbprocess','np','消息'),
  ('pushplat:查询推送','com.callebex.npserver.pushplat.server.Pushqueryprocessor','np','推送平台')
  on conflict do nothing;

-- a push of the administrator's role: his unread messages, opened in op 38
insert into np_push(pushid,pushname,level,callopid,tablename,wheres) values
  (1,'未读消息',1,38,'np_message_received_v','touserid=<当前人员ID> and usestatus=2')
  on conflict do nothing;
insert into np_role_push(roleid,pushid) values (1,1) on conflict do nothing;
-- ==== end messages ====

-- ==== area rptcenter: report centre and report data models ====
-- ==== end rptcenter ====

-- ==== area databridge: data bridge ====
insert into np_op(opid,opcode,opname,classname,prodname,modulename) values
  (86,'OP86','数据桥监控服务器','com.callebex.npserver.databridge.setup.MonitorServerCtlFrm','np','数据桥')
  on conflict do nothing;
insert into np_role_op(roleid,opid) values (1,86) on conflict do nothing;
insert into np_service(command,classname,prodname,modulename) values
  ('npserver:扩展连接池列表','com.callebex.npserver.databridge.datasource.DatasourceDbprocessor','np','npserver'),
  ('npserver:设置扩展连接池','com.callebex.npserver.databridge.datasource.DatasourceDbprocessor','np','npserver'),
  ('npdatabridge.下载数据桥方案清单','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.上传数据桥方案文件','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.删除数据桥方案','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.测试数据桥方案','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.测试数据桥','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.保存数据桥监控','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.查询数据桥监控','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.启动数据桥服务器','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.关闭数据桥服务器','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.重置时间戳','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.查询数据桥服务器运行状态','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.创建逻辑表扩展服务','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver'),
  ('npdatabridge.发送记录到数据桥','com.callebex.npserver.databridge.executor.DatabridgeProcessor','np','npserver')
  on conflict do nothing;
-- ==== end databridge ====

-- ==== area qf: quick approval and workflow viewer ====
insert into np_service(command,classname,prodname,modulename) values
  ('qf:下载功能所有的流程','com.callebex.qf.server.QfProcessor','np','qf'),
  ('qf:保存流程','com.callebex.qf.server.QfProcessor','np','qf'),
  ('qf:删除流程','com.callebex.qf.server.QfProcessor','np','qf'),
  ('qf:testrollbackapprovewheres','com.callebex.qf.server.QfProcessor','np','qf'),
  ('qf:查询流程实例','com.callebex.qf.server.QfProcessor','np','qf'),
  ('qf:设置下个结点','com.callebex.qf.server.QfProcessor','np','qf'),
  ('qf:无需审批','com.callebex.qf.server.QfProcessor','np','qf'),
  ('qf:审批','com.callebex.qf.server.QfProcessor','np','qf')
  on conflict do nothing;
-- ==== end qf ====

-- ==== area classx: classification and zx screens ====
-- classification commands (ClasssetupFrame, ClassmemberPane, AssignclassDlg); ops 1007 goods and 1004
-- customers are the entity screens whose queries the classifications run (entityopid)
insert into np_service(command,classname,prodname,modulename) values
  ('npserver:保存分类类型','com.callebex.npclient.classx.Classx_dbprocess','np','classx'),
  ('npserver:保存分类','com.callebex.npclient.classx.Classx_dbprocess','np','classx'),
  ('npserver:删除分类','com.callebex.npclient.classx.Classx_dbprocess','np','classx'),
  ('npserver:由自动条件加入分类','com.callebex.npclient.classx.Classx_dbprocess','np','classx'),
  ('npserver:根据条件加入分类','com.callebex.npclient.classx.Classx_dbprocess','np','classx'),
  ('npserver:删除分类成员','com.callebex.npclient.classx.Classx_dbprocess','np','classx'),
  ('npserver:移动所属分类','com.callebex.npclient.classx.Classx_dbprocess','np','classx'),
  ('npserver:设置实体所属分类','com.callebex.npclient.classx.Classx_dbprocess','np','classx')
  on conflict do nothing;
insert into sys_ddl(sysid,keyword,memo) values (101,'PUB_GOODS_INNERTYPE','货品分类类型的内部类型'),
  (102,'PUB_CUSTOM_INNERTYPE','客户分类类型的内部类型') on conflict do nothing;
insert into sys_ddl_dtl(sysid,ddlid,ddlname) values (101,99,'用户定义'),(102,99,'用户定义') on conflict do nothing;
insert into np_service(command,classname,prodname,modulename) values
  ('npdev:上传专项','com.callebex.npx.ste.Zx_dbprocess','np','zx'),
  ('npclient:下载专项文件','com.callebex.npx.ste.Zx_dbprocess','np','zx')
  on conflict do nothing;
-- ==== end classx ====

-- ==== area dbmon: database monitoring screens ====
insert into np_service(command,classname,prodname,modulename) values
  ('npdbcp:查询事务列表','com.callebex.npserver.dbcp.Dbcpmonitorprocessor','np','npserver'),
  ('npdbcp:查询事务sql','com.callebex.npserver.dbcp.Dbcpmonitorprocessor','np','npserver'),
  ('npdbcp:清除事务缓存','com.callebex.npserver.dbcp.Dbcpmonitorprocessor','np','npserver'),
  ('npdbcp:启用监控','com.callebex.npserver.dbcp.Dbcpmonitorprocessor','np','npserver'),
  ('npserver.查询锁库阻塞会话','com.callebex.npclient.querylock.QuerylockDbprocessor','np','npclient'),
  ('npserver.系统性能检查','com.callebex.npclient.sysperfchk.SysperfDbprocessor','np','npclient'),
  ('npserver.执行表统计','com.callebex.npclient.sysperfchk.SysperfDbprocessor','np','npclient')
  on conflict do nothing;
-- ==== end dbmon ====

-- ==== area svradmin: server administration screens ====
insert into np_op(opid,opcode,opname,classname,prodname,modulename) values
  (1801,'OP1801','角色推送','com.callebex.npserver.pushplat.client.Rolepush_frame','np','推送平台')
  on conflict do nothing;
insert into np_role_op(roleid,opid) values (1,1801) on conflict do nothing;
insert into np_service(command,classname,prodname,modulename) values
  ('npserver.查询网络超时客户端','com.callebex.npclient.netmoni.NetmoniDbprocessor','np','npclient'),
  ('npserver.清除网络超时客户端','com.callebex.npclient.netmoni.NetmoniDbprocessor','np','npclient'),
  ('npserver.清除全部网络超时客户端','com.callebex.npclient.netmoni.NetmoniDbprocessor','np','npclient'),
  ('svrrun.querysvrinfo','com.callebex.npserver.cluster.SvrrunProcessor','np','npserver'),
  ('svrrun.synclib','com.callebex.npserver.cluster.SvrrunProcessor','np','npserver'),
  ('svrrun.querysynclibtimer','com.callebex.npserver.cluster.SvrrunProcessor','np','npserver'),
  ('svrrun.synclibtimer','com.callebex.npserver.cluster.SvrrunProcessor','np','npserver'),
  ('svrrun.removeallsession','com.callebex.npserver.cluster.SvrrunProcessor','np','npserver'),
  ('svrrun.getcurrentsvrs','com.callebex.npserver.cluster.SvrrunProcessor','np','npserver'),
  ('npserver.pushplat.保存角色推送','com.callebex.npserver.pushplat.client.Rolepush_dbprocess','np','npserver')
  on conflict do nothing;
insert into np_server_timer(classname,usestatus) values ('com.callebex.npserver.timer.Timerthreaddemo',1)
  on conflict do nothing;
-- ==== end svradmin ====

-- ==== area printing: printing ====
insert into np_service(command,classname,prodname,modulename) values
  ('npserver:上传打印方案','com.callebex.np.anyprint.Printplanprocessor','np','anyprint')
  on conflict do nothing;
-- document 1074 of the sample plans conf/销售总单.printplan and conf/销售细单.printplan (45 rows, 3 pages)
insert into t_sa_doc(rsaid,docno,customname,credate,total,memo) values
  (1074,'SA1074','样例客户',to_date('2026-12-01','yyyy-mm-dd'),2587.50,'打印样例')
  on conflict do nothing;
insert into t_sa_dtl(rsadtlid,rsaid,goodsname,goodsqty,price,total)
  select 1074000+g,1074,'样例商品'||g,g,2.5,g*2.5 from generate_series(1,45) g
  on conflict do nothing;
-- ==== end printing ====

-- ==== area others: web UI, JSON client, free pages, benchmark and demos ====
insert into np_service(command,classname,prodname,modulename) values
  ('t_sa_doc.保存','com.callebex.npclient.benchmark.Tsadoc_dbprocess','np','npclient'),
  ('np_op.保存','com.callebex.uisvr.Webuiop_dbprocess','np','uisvr')
  on conflict do nothing;
-- op 200: the web page of the web UI server (OpRunHepler opens npwebui/200/index.html)
insert into np_op(opid,opcode,opname,classname,prodname,modulename) values
  (200,'OP200','功能清单(网页)','com.callebex.uisvr.Webuiop_frame','np','系统管理')
  on conflict do nothing;
insert into np_role_op(roleid,opid) values (1,200) on conflict do nothing;
-- the approval flag drop-down of the designable panel demo (DesignpaneDemoDlg)
insert into sys_ddl(sysid,keyword,memo) values (201,'SYS_NMRMS_FEESAPP_APPROVEFLAG','费用申请审批标志') on conflict do nothing;
insert into sys_ddl_dtl(sysid,ddlid,ddlname) values (201,0,'未审批'),(201,1,'已审批') on conflict do nothing;
-- ==== end others ====
