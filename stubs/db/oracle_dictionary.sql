-- Stand-in for the Oracle data dictionary views that the code reads (user_constraints,
-- user_cons_columns, col, tab, user_tables), over PostgreSQL's catalogs for the tables of the
-- current schema. Names are upper case, as Oracle gives them; column types are given Oracle's names.
create or replace view user_constraints as
  select upper(c.conname) constraint_name, upper(t.relname) table_name,
         case c.contype when 'p' then 'P' when 'f' then 'R' when 'u' then 'U' else 'C' end constraint_type,
         (select upper(r.conname) from pg_constraint r where c.contype = 'f' and r.conrelid = c.confrelid
             and r.conindid = c.conindid and r.contype in ('p','u')) r_constraint_name
    from pg_constraint c join pg_class t on t.oid = c.conrelid
   where t.relnamespace = 'public'::regnamespace;

create or replace view user_cons_columns as
  select upper(c.conname) constraint_name, upper(t.relname) table_name, upper(a.attname) column_name,
         k.position::integer position
    from pg_constraint c join pg_class t on t.oid = c.conrelid
         cross join lateral unnest(c.conkey) with ordinality k(attnum, position)
         join pg_attribute a on a.attrelid = t.oid and a.attnum = k.attnum
   where t.relnamespace = 'public'::regnamespace;

create or replace view col as
  select upper(table_name) tname, ordinal_position::integer colno, upper(column_name) cname,
         case when data_type in ('numeric','integer','bigint','smallint','double precision','real') then 'NUMBER'
              when data_type like 'timestamp%' or data_type = 'date' then 'DATE'
              else 'VARCHAR2' end coltype,
         coalesce(character_maximum_length, numeric_precision, 7)::integer width,
         numeric_scale::integer scale, numeric_precision::integer "precision",
         case when is_nullable = 'YES' then 'NULL' else 'NOT NULL' end nulls
    from information_schema.columns where table_schema = 'public';

create or replace view tab as
  select upper(table_name) tname, case when table_type = 'VIEW' then 'VIEW' else 'TABLE' end tabtype
    from information_schema.tables where table_schema = 'public';

create or replace view user_tables as
  select upper(table_name) table_name from information_schema.tables
   where table_schema = 'public' and table_type = 'BASE TABLE';

-- ==== area shared: tables several areas read (pub_goods, pub_customer) ====
-- ==== end shared ====

-- ==== area framework: screen framework ====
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
-- all_* views over every schema but PostgreSQL's own (owner = upper-case schema name), seq and
-- all_sequences: the data bridge's table, column, key and sequence lookups (OracleDatasource)
create or replace view all_users as
  select upper(nspname) username from pg_namespace
   where nspname not like 'pg\_%' and nspname <> 'information_schema';

create or replace view all_tables as
  select upper(table_schema) owner, upper(table_name) table_name from information_schema.tables
   where table_type = 'BASE TABLE' and table_schema not in ('pg_catalog', 'information_schema');

create or replace view all_tab_cols as
  select upper(table_schema) owner, upper(table_name) table_name, upper(column_name) column_name,
         case when data_type in ('numeric','integer','bigint','smallint','double precision','real') then 'NUMBER'
              when data_type like 'timestamp%' or data_type = 'date' then 'DATE'
              else 'VARCHAR2' end data_type,
         coalesce(character_maximum_length, numeric_precision, 7)::integer data_length,
         numeric_precision::integer data_precision, numeric_scale::integer data_scale,
         ordinal_position::integer column_id
    from information_schema.columns where table_schema not in ('pg_catalog', 'information_schema');

create or replace view all_constraints as
  select upper(n.nspname) owner, upper(t.relname) table_name, upper(c.conname) constraint_name,
         case c.contype when 'p' then 'P' when 'f' then 'R' when 'u' then 'U' else 'C' end constraint_type
    from pg_constraint c join pg_class t on t.oid = c.conrelid join pg_namespace n on n.oid = t.relnamespace
   where n.nspname not like 'pg\_%' and n.nspname <> 'information_schema';

create or replace view all_cons_columns as
  select upper(n.nspname) owner, upper(t.relname) table_name, upper(c.conname) constraint_name,
         upper(a.attname) column_name, k.position::integer position
    from pg_constraint c join pg_class t on t.oid = c.conrelid join pg_namespace n on n.oid = t.relnamespace
         cross join lateral unnest(c.conkey) with ordinality k(attnum, position)
         join pg_attribute a on a.attrelid = t.oid and a.attnum = k.attnum
   where n.nspname not like 'pg\_%' and n.nspname <> 'information_schema';

create or replace view seq as
  select upper(sequence_name) sequence_name from information_schema.sequences where sequence_schema = 'public';

create or replace view all_sequences as
  select upper(sequence_schema) sequence_owner, upper(sequence_name) sequence_name from information_schema.sequences;
-- ==== end databridge ====

-- ==== area qf: quick approval and workflow viewer ====
-- ==== end qf ====

-- ==== area classx: classification and zx screens ====
-- ==== end classx ====

-- ==== area dbmon: database monitoring screens ====
-- Sessions of this database (pg_stat_activity): sid = backend pid; sql_id/prev_sql_id = md5 of the
-- running/last statement text (v$sql has the same ids); the wait columns from wait_event and state,
-- wait_class# 6 (Idle) for idle sessions, 1 (Application) for lock waits, as Oracle numbers them.
create or replace view v$session as
  select a.pid::bigint sid, extract(epoch from a.backend_start)::bigint "serial#", upper(a.usename::text) username,
         case when a.state = 'active' then 'ACTIVE' else 'INACTIVE' end status,
         coalesce(a.client_hostname, host(a.client_addr), 'localhost') machine, a.application_name program,
         case when a.state = 'active' and a.query <> '' then md5(a.query) end sql_id,
         case when a.state <> 'active' and a.query <> '' then md5(a.query) end prev_sql_id,
         (pg_blocking_pids(a.pid))[1]::bigint blocking_session,
         case when a.wait_event is null then 'WAITED KNOWN TIME' else 'WAITING' end state,
         coalesce(a.wait_event_type || ':' || a.wait_event, 'ON CPU') event,
         case when a.wait_event is null then -1 else 0 end wait_time, 0 "seq#",
         null::bigint p1, null::bigint p2, null::bigint p3,
         a.wait_event_type p1text, a.backend_type p2text, null::text p3text,
         extract(epoch from clock_timestamp() - a.state_change)::bigint seconds_in_wait,
         (extract(epoch from clock_timestamp() - a.state_change) * 1000000)::bigint wait_time_micro,
         -1 time_remaining_micro,
         case when a.state like 'idle%' or a.wait_event_type = 'Activity' then 6
              when a.wait_event_type = 'Lock' then 1 when a.wait_event_type in ('LWLock','BufferPin') then 4
              when a.wait_event_type = 'IO' then 8 when a.wait_event_type = 'Client' then 7 else 0 end "wait_class#"
    from pg_stat_activity a where a.datname = current_database();

create or replace view v$session_wait as
  select sid, "seq#", event, p1text, p1, p2text, p2, p3text, p3, "wait_class#", wait_time, seconds_in_wait, state,
         wait_time_micro, time_remaining_micro
    from v$session;

-- Statements of the sessions of this database (one row a distinct text); timings Oracle gives in
-- microseconds; what PostgreSQL does not count is null.
create or replace view v$sql as
  select md5(a.query) sql_id, min(a.query) sql_fulltext, sum(length(a.query))::bigint sharable_mem,
         null::bigint persistent_mem, null::bigint runtime_mem, null::bigint fetches, null::bigint buffer_gets,
         sum(case when a.wait_event_type in ('Lock','LWLock','BufferPin')
                  then extract(epoch from clock_timestamp() - a.state_change) * 1000000 else 0 end)::bigint concurrency_wait_time,
         sum(case when a.wait_event_type = 'IO'
                  then extract(epoch from clock_timestamp() - a.state_change) * 1000000 else 0 end)::bigint user_io_wait_time,
         'ALL_ROWS' optimizer_mode, null::bigint optimizer_cost, null::bigint cpu_time,
         sum(extract(epoch from coalesce(case when a.state <> 'active' then a.state_change end, clock_timestamp()) - a.query_start) * 1000000)::bigint elapsed_time,
         count(*)::bigint locked_total, count(*)::bigint pinned_total
    from pg_stat_activity a where a.datname = current_database() and a.query <> ''
   group by md5(a.query);

-- Active session history: PostgreSQL keeps none, so the samples are the non-idle sessions now,
-- each at the time its statement started; event_id is the wait class number as in v$session.
create or replace view dba_hist_active_sess_history as
  select s.event, s."wait_class#" event_id, coalesce(a.query_start, a.backend_start)::timestamp(0) sample_time,
         s.sql_id, s.sid session_id
    from v$session s join pg_stat_activity a on a.pid = s.sid where a.state = 'active';

-- Locks of the sessions of this database (pg_locks): 'TM' table locks (id1 = table oid =
-- user_objects.object_id), 'TX' transaction locks (id1 = transaction id); lmode/request in
-- Oracle's numbers; block 1 when a granted lock is what another session waits for.
create or replace view v$lock as
  select l.pid::bigint sid,
         case l.locktype when 'relation' then 'TM' when 'transactionid' then 'TX' else upper(l.locktype) end "type",
         case when l.granted then m.n else 0 end lmode, case when l.granted then 0 else m.n end request,
         extract(epoch from clock_timestamp() - coalesce(l.waitstart, a.xact_start, a.backend_start))::bigint ctime,
         case when l.granted and exists (select 1 from pg_locks w
                 where not w.granted and l.pid = any(pg_blocking_pids(w.pid))
                   and (w.locktype, w.database, w.relation, w.page, w.tuple, w.virtualxid, w.transactionid, w.classid, w.objid, w.objsubid)
                       is not distinct from
                       (l.locktype, l.database, l.relation, l.page, l.tuple, l.virtualxid, l.transactionid, l.classid, l.objid, l.objsubid))
              then 1 else 0 end block,
         coalesce(l.transactionid::text::bigint, l.relation::bigint, l.objid::bigint, 0) id1,
         coalesce(l.page::bigint * 65536 + l.tuple, l.objsubid, 0)::bigint id2
    from pg_locks l join pg_stat_activity a on a.pid = l.pid and a.datname = current_database()
         cross join lateral (select case l.mode when 'AccessShareLock' then 2 when 'RowShareLock' then 2
              when 'RowExclusiveLock' then 3 when 'ShareUpdateExclusiveLock' then 4 when 'ShareLock' then 4
              when 'ShareRowExclusiveLock' then 5 else 6 end n) m
   where l.locktype <> 'virtualxid';

create or replace view v$mystat as
  select pg_backend_pid()::bigint sid, 0 "statistic#", 0 value;

create or replace view user_objects as
  select c.oid::bigint object_id, upper(c.relname) object_name,
         case c.relkind when 'r' then 'TABLE' when 'v' then 'VIEW' when 'i' then 'INDEX' when 'S' then 'SEQUENCE'
              else 'OTHER' end object_type
    from pg_class c where c.relnamespace = 'public'::regnamespace;
-- ==== end dbmon ====

-- ==== area svradmin: server administration screens ====
-- ==== end svradmin ====

-- ==== area printing: printing ====
-- ==== end printing ====

-- ==== area others: web UI, JSON client, free pages, benchmark and demos ====
-- ==== end others ====
