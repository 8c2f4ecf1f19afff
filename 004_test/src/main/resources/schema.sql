create table if not exists test
(
    id   bigint auto_increment primary key,
    name varchar(64),
    test varchar(64)
);
