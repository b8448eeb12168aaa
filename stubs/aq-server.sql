-- Stand-in for the AQ server's packages, in plain PL/pgSQL for PostgreSQL 15: DBMS_AQ (ENQUEUE,
-- DEQUEUE), DBMS_AQADM (CREATE_QUEUE_TABLE, CREATE_QUEUE) and the ALL_QUEUES / ALL_QUEUE_TABLES
-- catalog. Loaded by stubs/aq-server.sh.
create schema dbms_aq;
create type dbms_aq.enqueue_options_t as (visibility int, relative_msgid bytea, sequence_deviation int,
    transformation text, delivery_mode int);
create type dbms_aq.message_properties_t as (priority int, delay int, expiration int, correlation text,
    attempts int, recipient_list text, exception_queue text, enqueue_time timestamp, state int,
    original_msgid bytea, transaction_group text, delivery_mode int);
create type dbms_aq.dequeue_options_t as (consumer_name text, dequeue_mode int, navigation int, visibility int,
    wait int, msgid bytea, correlation text, deq_condition text, transformation text, delivery_mode int);

create schema dbms_aqadm;
create table dbms_aqadm.queue_tables (owner text, queue_table text, object_type text);
create table dbms_aqadm.queues (owner text, name text primary key, queue_table text);
create view all_queue_tables as select * from dbms_aqadm.queue_tables;
create view all_queues as select * from dbms_aqadm.queues;

-- A queue table holds the messages of its queues, oldest first by enq_seq.
create procedure dbms_aqadm.create_queue_table(queue_table text, queue_payload_type text, storage_clause text,
    sort_list text, multiple_consumers boolean, message_grouping int, comment text, auto_commit boolean,
    primary_instance int, secondary_instance int, compatible text, secure boolean)
language plpgsql as $$
begin
    execute format('create table %s (msgid bytea primary key default uuid_send(gen_random_uuid()),'
        ' enq_seq bigserial, queue_name text, user_data %s)', queue_table, queue_payload_type);
    insert into dbms_aqadm.queue_tables values (current_schema, queue_table, queue_payload_type);
end $$;

create procedure dbms_aqadm.create_queue(queue_name text, queue_table text)
language sql as $$ insert into dbms_aqadm.queues values (current_schema, queue_name, queue_table) $$;

create function dbms_aq.queue_table_of(queue text) returns text
language sql as $$ select queue_table from dbms_aqadm.queues where name = queue $$;

create procedure dbms_aq.enqueue(queue_name text, enqueue_options dbms_aq.enqueue_options_t,
    message_properties dbms_aq.message_properties_t, payload anyelement, out msgid bytea)
language plpgsql as $$
begin
    execute format('insert into %s (queue_name, user_data) values ($1, $2) returning msgid',
        dbms_aq.queue_table_of(queue_name)) into msgid using queue_name, payload;
end $$;

-- dequeue_mode 0 (BROWSE) leaves the message in its queue table, 2 (REMOVE) deletes it.
create procedure dbms_aq.dequeue(queue_name text, dequeue_options dbms_aq.dequeue_options_t,
    out message_properties dbms_aq.message_properties_t, inout payload anyelement, out msgid bytea)
language plpgsql as $$
declare
    tbl text := dbms_aq.queue_table_of(queue_name);
begin
    execute format('select msgid from %s where queue_name = $1 order by enq_seq limit 1', tbl)
        into msgid using queue_name;
    if msgid is null then
        raise exception 'queue % holds no message', queue_name;
    end if;
    execute format('select (user_data).* from %s where msgid = $1', tbl) into payload using msgid;
    if (dequeue_options).dequeue_mode = 2 then
        execute format('delete from %s where msgid = $1', tbl) using msgid;
    end if;
end $$;
