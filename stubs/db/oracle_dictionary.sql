-- Stand-in for the Oracle data dictionary views that the code reads (user_constraints,
-- user_cons_columns, col, tab, user_tables), over PostgreSQL's catalogs for the tables of the
-- current schema. Names are upper case, as Oracle gives them; column types are given Oracle's names.
create or replace view user_constraints as
  select upper(c.conname) constraint_name, upper(t.relname) table_name,
         case c.contype when 'p' then 'P' when 'f' then 'R' when 'u' then 'U' else 'C' end constraint_type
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
-- ==== end dbmon ====

-- ==== area svradmin: server administration screens ====
-- ==== end svradmin ====

-- ==== area printing: printing ====
-- ==== end printing ====

-- ==== area others: web UI, JSON client, free pages, benchmark and demos ====
-- ==== end others ====
