-- The tables and columns that the SQL in service/*.java uses, for PostgreSQL.
-- Ids are text (32-character UUIDs); status, enable and state are text ("1", "0", "2").

create table s_user (
    id text primary key,
    user_name text not null,
    password text not null,
    real_name text,
    status text not null default '1',
    enable text not null default '1',
    space_used numeric not null default 0,
    web_traffic_used numeric not null default 0
);

create table s_log (
    id text primary key,
    description text,
    oper_time timestamp,
    oper_type text,
    user_id text
);

create table t_share_file (
    id text primary key,
    create_time timestamp,
    create_user text,
    enable text,
    status text,
    abs_path text,
    business_name text,
    hash_code text,
    physical_name text,
    project_name text,
    version numeric,
    owner_id text,
    business_version text,
    file_size numeric
);

create table t_share_file_send_record (
    id text primary key,
    share_file_id text,
    receiver_id text,
    send_type text,
    state text not null default '0'
);

create table t_transfer_file_send_record (
    id text primary key,
    file text,
    sender_id text,
    receiver_id text,
    state text not null default '0'
);

create table t_business_file_send_record (
    id text primary key,
    file_name text,
    file_type text,
    send_user_name text,
    sender_id text,
    receive_user_name text,
    receiver_id text,
    state text not null default '0'
);

create table t_upgrade_dir (
    id text primary key,
    dir_name text,
    full_path text
);

create table t_upgrade_file (
    id text primary key,
    abs_path text,
    orig_name text,
    dir text
);

create table t_upgrade_file_send_record (
    id text primary key,
    upgrade_file_id text,
    receiver_id text,
    state text not null default '0'
);
