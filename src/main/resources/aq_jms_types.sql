-- The payload types the session builds: load into the AQ server's schema of the queues.
create type aq$_jms_userproperty as (name text, value text);
create type aq$_jms_message as (properties aq$_jms_userproperty[]);
create type aq$_jms_text_message as (properties aq$_jms_userproperty[], text text);
-- the body of a bytes or object message is hex text
create type aq$_jms_bytes_message as (properties aq$_jms_userproperty[], body text);
create type aq$_jms_object_message as (properties aq$_jms_userproperty[], body text);
