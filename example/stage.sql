-- The stage holds the target's table with the rows of a later copy of the source.
CREATE SCHEMA dwh;
CREATE TABLE dwh.customers (id INT PRIMARY KEY, name VARCHAR(40), city VARCHAR(40), sqdv_load_ts TIMESTAMP);
INSERT INTO dwh.customers VALUES (1, 'Anna Berg', 'Hamburg', NOW()), (2, 'Ben Kurz', 'Berlin', NOW()), (3, 'Carla Neu', 'Bremen', NOW());
