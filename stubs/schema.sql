-- Tables of the example and the tests, loaded by stubs/start.sh into the stand-in's PostgreSQL database.
create table if not exists t1 (a int primary key, b varchar(32), c varchar(32));
